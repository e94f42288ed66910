/*
 * Outcome listener for server calls: an update check with its force flag and URL, a ban,
 * exceptions with type and code, login results carrying the decoded NetResultBean, and
 * registration.
 */
package com.obvelix.three.callback;

import com.obvelix.three.net.bean.NetResultBean;

public interface NetCallback {
    void needUpdate(boolean hasUpdate, boolean isForceUp, String url);

    void onBan();

    void onException(String msg, int type, int code);

    void onLoginFail(int type, String result);

    void onLoginSuccess(int type, NetResultBean bean, String name);

    void registerFail(String content);

    void registerSuccess(String uname, String pwd);
}
