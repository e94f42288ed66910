/*
 * Sends account, update and payment requests through the ApiService built by RetrofitClient. Each
 * request carries the header from HttpUtil.getHeader(activity, productId), is subscribed on the io
 * scheduler and delivers its result on the main thread. Results and errors go to NetCallback:
 * status codes are turned into success, fail or ban callbacks, and errors are passed to
 * onException with a method id and a numeric code. The most recent login subscription is kept so
 * cancelLogin can stop it, and cancelHeart disposes heartDis and clears the composite disposable.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.net.ApiService;
import com.obvelix.three.net.RetrofitClient;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.net.bean.ParamBean;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;
import com.school.calteria.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
class NetManager {

    /**
     * Cleared, but not disposed, by cancelHeart, so the container can still take new disposables
     * afterwards.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Each doLogin call overwrites loginDis and each request call overwrites heartDis, so
     * cancelling stops only the latest subscription of each.
     */
    private Disposable loginDis, heartDis;
    private NetCallback callback;
    private Activity activity;
    private String productId;

    NetManager(Activity activity, String productId, NetCallback callback) {
        this.callback = callback;
        this.activity = activity;
        this.productId = productId;
    }


    /**
     * Every call replaces heartDis, which cancelHeart disposes. Emitted bodies are ignored and
     * errors are only logged.
     */
    private void request(Observable<ResponseBody> observable) {
        heartDis = observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {

                }, throwable -> {
                    Log.e("throwable", throwable.toString());
                });
    }

    /**
     * 取消登录请求
     */
    void cancelLogin() {
        if (loginDis != null)
            loginDis.dispose();
    }

    /**
     * 取消游戏心跳
     */
    void cancelHeart() {
        if (heartDis != null)
            heartDis.dispose();
        mCompositeDisposable.clear();
    }

    /*
     * 检查游戏更新
     * */
    void checkUpdate() {
        // Nothing happens when the response has no data, the status is not 200, the url is null,
        // or the server version is not above the installed version code. For example, with version
        // 6 installed at 5 and is_force 1, the callback receives needUpdate(true, true, url);
        // is_force 0 gives needUpdate(true, false, url). Failures are reported as
        // ParamBean.UPGRADE with code 204.
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .upgrade(HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {
                    NetResultBean.DataBean data = netResultBean.getData();
                    if (data == null)
                        return;
                    if (netResultBean.getStatus() == 200) {
                        String url = data.getUrl();
                        if (url == null)
                            return;
                        if (data.getVersion() > SystemUtils.getVersionCode(activity)) {
                            if (data.getIs_force() == 0) {
                                callback.needUpdate(true, false, data.getUrl());
                            } else {
                                callback.needUpdate(true, true, data.getUrl());
                            }
                        }
                    }
                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), ParamBean.UPGRADE, 204);
                    }
                });
    }


    /**
     * 心跳
     */
    void heartPoint() {

    }

    /*
     * 静默登录
     * */
    void silentLogin(String code) {
        // An empty or null token returns before any request is built.
        if (TextUtils.isEmpty(code))
            return;
        Map<String, Object> param = new HashMap<>();
        param.put("token", code);
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .silentLogin(param, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {

                }, throwable -> {
                });
    }

    /*
     * 账号登录
     * 1为游戏内 2为google 3为facebook 4为游客
     * */
    void doLogin(int type, String user, String password, JSONObject object, boolean isChange) {
        Log.e("doLogin>>>>>", "" + user);
        // The display name depends on type: 1 uses user, 2 the object's "email", 3 the object's
        // "name", and 4 the visitor string. If the JSON field is missing, a fixed fallback word is
        // used, and any other type keeps "user".
        String name = "user";
        switch (type) {
            case 1:
                name = user;
                break;
            case 2:
                try {
                    name = object.getString("email");
                } catch (JSONException e) {
                    name = "google";
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    name = object.getString("name");
                } catch (JSONException e) {
                    name = "facebook";
                    e.printStackTrace();
                }
                break;
            case 4:
                name = activity.getString(R.string.visitor);
                break;
        }
        // isChange delays delivery of the server response by 2 seconds; otherwise it arrives with
        // no delay.
        int time = isChange ? 2 : 0;
        Map<String, Object> param = new HashMap<>();
        param.put("mode", "/user/login");
        param.put("account_type", type);//账号类型(必传)
        // Null arguments are left out of the request map instead of being sent as null. The
        // password is passed through SystemUtils.EncodeMd5 before sending.
        if (null != user)
            param.put("account", user);//账号
        if (null != password)
            param.put("password", SystemUtils.EncodeMd5(password));//密码
        if (null != object)
            param.put("info", object.toString());
        //不保存明文密码，并清除旧版本保存的密码
        PreferenceUtil.remove(activity, "pw");
        // name is reassigned in the switch, so it cannot be captured by the lambda; this
        // unchanging copy is passed to onLoginSuccess.
        String name2 = name;
        loginDis = RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .login(param, HttpUtil.getHeader(activity, productId))
                .delay(time, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {
                    // The first matching branch decides the outcome: 200 copies user into the bean
                    // and calls onLoginSuccess, 2, 5 and 3 map to fixed fail texts, 402 calls
                    // onBan, and any other status falls through to a generic fail text.
                    if (netResultBean.getStatus() == 200) {
                        if (callback != null) {
                            netResultBean.setAccount(user);
                            callback.onLoginSuccess(type, netResultBean, name2);
                        }
                    } else if (netResultBean.getStatus() == 2) {
                        callback.onLoginFail(type, activity.getString(R.string.txt5));
                    } else if (netResultBean.getStatus() == 5) {
                        callback.onLoginFail(type, activity.getString(R.string.txt8));
                    } else if (netResultBean.getStatus() == 3) {
                        callback.onLoginFail(type, activity.getString(R.string.txt6));
                    } else if (netResultBean.getStatus() == 3) {
                        callback.onLoginFail(type, activity.getString(R.string.txt7));
                    } else if (netResultBean.getStatus() == 402) {
                        //账号封号
                        callback.onBan();
                    } else {
                        //其他未知错误
                        callback.onLoginFail(type, activity.getString(R.string.txt7));
                    }
                }, throwable -> {
                    // A transport error is reported twice: first to onException with the login
                    // type as method id and code 202, then to onLoginFail with the login_error
                    // text plus HttpUtil's message.
                    if (callback != null && throwable != null) {
                        //未知错误
                        callback.onException(throwable.toString(), type, 202);
                        callback.onLoginFail(type, activity.getString(R.string.login_error) + HttpUtil.getErrorMsg(throwable));
                    }
                });
    }

    /*
     * 账号注册
     * */
    void doRegister(String account, String password) {

        // The server gets the encoded password, but registerSuccess receives the password exactly
        // as the user typed it.
        Map<String, Object> param = new HashMap<>();
        param.put("mode", "/user/register");
        param.put("email", account);//邮箱(必传)
        param.put("password", SystemUtils.EncodeMd5(password));//密码(必传)
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .register(param, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {
                    if (netResultBean.getStatus() == 200) {
                        if (callback != null)
                            callback.registerSuccess(account, password);
                    } else if (netResultBean.getStatus() == 2) {
                        //注册失败
                        if (callback != null)
                            callback.registerFail(activity.getString(R.string.txt3));
                    } else {
                        //其他错误
                        if (callback != null)
                            callback.registerFail(activity.getString(R.string.txt4));
                    }
                }, throwable -> {
                    if (callback != null && throwable != null) {
                        //未知错误
                        callback.onException(throwable.toString(), ParamBean.REGISTER, 201);
                        callback.registerFail(activity.getString(R.string.register_error) + HttpUtil.getErrorMsg(throwable));
                    }
                });
    }

    void payError(String orderNo, int payState) {
        // An empty order number sends nothing. A response body is ignored, and only errors are
        // reported, as ParamBean.PAY_GOOGLE with code 203.
        if (TextUtils.isEmpty(orderNo))
            return;
        Map<String, Object> param = new HashMap<>();
        param.put("order_sn", orderNo);
        param.put("state", payState);
        RetrofitClient.getInstance(activity)
                .create(ApiService.class)
                .payError(param, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netResultBean -> {

                }, throwable -> {
                    if (callback != null && throwable != null) {
                        //未知错误
                        callback.onException(throwable.toString(), ParamBean.PAY_GOOGLE, 203);
                    }
                });
    }


    void loginPoint(String event) {

    }

    void payPoint(long money, String currency) {

    }

    /**
     * 进区
     */
    void zonePoint(int zone) {

    }

    /**
     * 错误信息上报
     */
    void uploadError(String errorMessage, int errorMethod, int errorCode) {

    }

}
