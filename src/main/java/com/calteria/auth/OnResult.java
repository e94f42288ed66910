/*
 * Callback pair reporting either an operation's result value or the Throwable that failed it.
 */
package com.calteria.auth;

public interface OnResult<T> {
    void onSuccess(T data);

    void onFailure(Throwable t);
}
