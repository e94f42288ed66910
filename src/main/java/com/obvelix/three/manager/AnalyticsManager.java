/*
 * Records purchase and registration events by writing them to the Android log under the
 * AnalyticsManager tag; nothing is sent elsewhere.
 */
package com.obvelix.three.manager;

import android.util.Log;

import com.obvelix.three.net.bean.NetResultBean;

public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    public void startPurchase(String sku) {
        Log.i(TAG, "startPurchase " + sku);
    }

    public void purchase(NetResultBean.DataBean dataBean) {
        // Logs the order number, the price in micros and the currency code of a checked purchase.
        Log.i(TAG, "purchase " + dataBean.getOrder_sn() + " " + dataBean.getPrice_amount_micros() + " " + dataBean.getPrice_currency_code());
    }

    public void registrationComplete(String mode) {
        Log.i(TAG, "registrationComplete " + mode);
    }
}
