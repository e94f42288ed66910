/*
 * Single-method callback that receives a result string.
 */
package com.obvelix.three.callback;

public interface BridgeCallback {
    void bridgeResult(String result);
}
