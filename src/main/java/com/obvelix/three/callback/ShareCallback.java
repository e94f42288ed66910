/*
 * Share outcome listener: success, cancel, failure text or an install URL.
 */
package com.obvelix.three.callback;

public interface ShareCallback {
    void cancel();

    void needInstall(String url);

    void shareFail(String content);

    void shareSuccess();
}
