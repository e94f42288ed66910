/*
 * Click events a dialog sends to its host: login options, registration, account change or a
 * cancelled update.
 */
package com.obvelix.three.callback;

public interface DialogCallback {
    void cancelUpdate();

    void clickChange();

    void clickFBLogin();

    void clickGGLogin();

    void clickRegister(String uname, String pwd);

    void clickUserLogin(String uname, String pwd);

    void clickVTLogin();
}
