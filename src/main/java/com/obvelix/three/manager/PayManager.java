/*
 * Runs one Google Play in-app purchase and hands the result to the game server for checking.
 * connect stores the order number, opens the billing connection, looks up the single SKU and
 * launches the purchase screen. Play then reports back through onPurchasesUpdated, which posts
 * each completed purchase to pay/check. Each failure goes to the PayCallback method for its stage,
 * and server replies are delivered on the main thread.
 */
package com.obvelix.three.manager;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obvelix.three.callback.PayCallback;
import com.obvelix.three.net.ApiService;
import com.obvelix.three.net.RetrofitClient;
import com.obvelix.three.utils.HttpUtil;
import com.school.calteria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayManager implements PurchasesUpdatedListener {
    private static final int OK = BillingClient.BillingResponseCode.OK;
    private final Activity activity;
    private final PayCallback callback;
    private final BillingClient billingClient;
    /**
     * Set by the SKU query in connect; check reads it, so it must already hold the queried SKU
     * when Play reports a purchase.
     */
    private SkuDetails skuDetails;
    /**
     * Order number of the purchase in progress; each connect call overwrites it.
     */
    private String outTradeNo;

    public PayManager(Activity activity, PayCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // This object is the purchase listener, so purchase results arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void connect(String skuId, String outTradeNo, String time) {
        this.outTradeNo = outTradeNo;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A failed setup ends the attempt as a payment failure for the stored order.
                if (result.getResponseCode() != OK) {
                    callback.payFail(result.getDebugMessage(), outTradeNo);
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(skuId))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // Queries just this one INAPP SKU; an error, or a null or empty list, stops with
                // queryFail before any purchase screen.
                billingClient.querySkuDetailsAsync(params, (queryResult, list) -> {
                    if (queryResult.getResponseCode() != OK || list == null || list.isEmpty()) {
                        callback.queryFail(queryResult.getDebugMessage());
                        return;
                    }
                    skuDetails = list.get(0);
                    BillingResult launchResult = billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    // Only a failed launch is reported here; the purchase outcome itself comes
                    // later through onPurchasesUpdated.
                    if (launchResult.getResponseCode() != OK)
                        callback.onCreateFail(launchResult.getDebugMessage());
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any non-OK code, including a user cancel, is reported as payFail with the current order
        // number.
        if (result.getResponseCode() != OK || purchases == null) {
            callback.payFail(result.getDebugMessage(), outTradeNo);
            return;
        }
        for (Purchase purchase : purchases) {
            // Only PURCHASED entries are checked; PENDING ones are skipped and produce no callback
            // here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                check(purchase);
        }
    }

    private void check(Purchase purchase) {
        // Copied so the error callbacks report the order this check started for, even if connect
        // changes outTradeNo before the reply arrives.
        String orderSn = outTradeNo;
        // Form fields for pay/check: the order, the SKU, the Play purchase token and time, and the
        // queried price in micros with its currency.
        Map<String, Object> param = new HashMap<>();
        param.put("order_sn", orderSn);
        param.put("sku_id", skuDetails.getSku());
        param.put("purchase_token", purchase.getPurchaseToken());
        param.put("purchase_time", purchase.getPurchaseTime());
        param.put("price_amount_micros", skuDetails.getPriceAmountMicros());
        param.put("price_currency_code", skuDetails.getPriceCurrencyCode());
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // callbacks may update the UI.
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .payCheck(param, HttpUtil.getHeader(activity, activity.getString(R.string.product_code)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {
                    // Success is judged by the body's status field, not the HTTP code. Status 200
                    // gives the check data and any other status gives the server's message; a
                    // transport error is turned into text by HttpUtil.getErrorMsg.
                    if (netResultBean.getStatus() == 200)
                        callback.onCheckSuccess(netResultBean.getData());
                    else
                        callback.onCheckFail(netResultBean.getMsg(), orderSn);
                }, throwable -> callback.onCheckFail(HttpUtil.getErrorMsg(throwable), orderSn));
    }
}
