/*
 * Payment outcome listener that PayManager calls at each stage; purchase and check failures also
 * carry the order number.
 */
package com.obvelix.three.callback;

import com.obvelix.three.net.bean.NetResultBean;

public interface PayCallback {
    void onCheckFail(String msg, String orderSn);

    void onCheckSuccess(NetResultBean.DataBean dataBean);

    void onCreateFail(String content);

    void payFail(String content, String orderSn);

    void queryFail(String result);
}
