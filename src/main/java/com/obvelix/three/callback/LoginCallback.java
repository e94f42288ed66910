/*
 * Third-party login outcome listener: Facebook success arrives as a JSONObject and errors as
 * strings, while cancel and logout failures carry an int type.
 */
package com.obvelix.three.callback;

import org.json.JSONObject;

public interface LoginCallback {
    void onCancel(int type);

    void onFacebookError(String result);

    void onFacebookLogin(JSONObject jsonObject);

    void onFacebookLogout();

    void onGoogleError(String result);

    void onGoogleLogout();

    void onLogoutFail(int type, String result);
}
