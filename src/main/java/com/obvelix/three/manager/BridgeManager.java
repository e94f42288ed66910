/*
 * Bridges a host layer and the SDK's sign-in, payment, analytics and network helpers. The host
 * sends commands to receiveParam as JSON or as a ParamBean; the type field picks login, purchase,
 * logout or player-data updates. The constructor starts Calteria auth and TapDB, then hands itself
 * to the pay, network and dialog managers, so their events come back through the callback
 * overrides here. Results return to the host as a NetResultBean serialized by GsonUtil and passed
 * to BridgeCallback.bridgeResult, with status 200 for success and codes from 203 to 213 for
 * failures. setCallback must run before any path that reports a result.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.calteria.auth.CalteriaAuth;
import com.calteria.auth.model.User;
import com.obvelix.three.callback.BridgeCallback;
import com.obvelix.three.callback.DialogCallback;
import com.obvelix.three.callback.LoginCallback;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.callback.PayCallback;
import com.obvelix.three.callback.ShareCallback;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.net.bean.ParamBean;
import com.obvelix.three.utils.GsonUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;
import com.obvelix.three.utils.ToastUtils;
import com.school.calteria.R;
import com.tds.tapdb.sdk.TapDB;

import java.util.Locale;

import org.json.JSONObject;

public class BridgeManager implements LoginCallback, ShareCallback, PayCallback, NetCallback, DialogCallback {
    private Activity activity;
    private DialogManager dialogManager;
    private AnalyticsManager analyticsManager;
    private NetManager netManager;
    private ParamBean paramBean;
    /**
     * A Handler built with no Looper argument binds to the thread that creates this object, so
     * construct BridgeManager on a thread with a Looper, such as the activity's main thread.
     */
    private Handler handler = new Handler();
    private BridgeCallback callback;
    /**
     * needUpdate() sets this to true when an upgrade dialog is shown, and cancelUpdate() sets it
     * back to false.
     */
    private boolean needUpdate = false;
    private String message;
    private Locale locale = Locale.ENGLISH;
    /**
     * Holds the Calteria user id as text once onKimojiLoginSuccess has run, and stays null before
     * that.
     */
    public String UserUuid;
    private PayManager payManager;
    public static final int GOOGLE_LOGIN = 18;
    /**
     * Every TapDB call in this class is wrapped in a check of this flag, and nothing in this class
     * reassigns it.
     */
    private Boolean tapLock = false; //tapdb是否打点

    /**
     * Auth and TapDB start before the managers are built, because those managers may call back
     * into this object.
     */
    public BridgeManager(Activity currentActivity, String productId) {
        activity = currentActivity;
        //初始化ids登陆
        CalteriaAuth.init(activity, "YOUR_CALTERIA_CLIENT_ID");
        //初始化TapDB 参数1为应用Caontxt 参数2为应用申请的client_id 参数3为渠道
        if (!tapLock) {
            TapDB.init(activity, "YOUR_TAPDB_CLIENT_ID", "calteria", "");
        }
        payManager=new PayManager(activity, this);
        analyticsManager = new AnalyticsManager();
        netManager = new NetManager(activity, productId, this);
        dialogManager = new DialogManager(activity, this);

    }

    private NetResultBean getResultBean() {
        return new NetResultBean();
    }

    private void showToast(String s) {
        ToastUtils.showToast(activity, s);
    }

    /**
     * Status 208 marks a cancelled share, and 209 in shareFail marks a failed one.
     */
    @Override
    public void cancel() {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(208);
        resultBean.setMsg("取消分享");
        resultBean.setType(ParamBean.SHARE_FACEBOOK);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(activity.getString(R.string.share_cancel));
    }

    /**
     * Clears the update flag and, if a command was stored in message, runs it again through
     * receiveParam with a null bean so it is parsed from JSON.
     */
    @Override
    public void cancelUpdate() {
        needUpdate = false;
        if (TextUtils.isEmpty(message)) return;
        receiveParam(message, null);
    }

    public void checkUpdate() {
        netManager.checkUpdate();
    }

    @Override
    public void clickChange() {
        // Removes everything queued on the handler before the pending network login is cancelled.
        handler.removeCallbacksAndMessages(null);
        netManager.cancelLogin();
    }

    @Override
    public void clickFBLogin() {

    }

    @Override
    public void clickGGLogin() {

    }

    @Override
    public void clickRegister(String uname, String pwd) {
        netManager.doRegister(uname, pwd);
    }

    @Override
    public void clickUserLogin(String uname, String pwd) {
        // The loading dialog opened here is closed by onLoginFail or onLoginSuccess.
        dialogManager.showLoadingDialog();
        netManager.doLogin(1, uname, pwd, null, false);
    }

    @Override
    public void clickVTLogin() {
        // Visitor login uses type 4, closes the login dialog at once, and shows no loading dialog.
        dialogManager.dismiss(true);
        netManager.doLogin(4, null, null, null, false);
    }

    public void destroy() {
        // This calls the same cancelHeart used by the logout paths, balancing the heartPoint call
        // in onLoginSuccess.
        netManager.cancelHeart();
    }

    public void handleFacebookResult(int requestCode, int resultCode, Intent data) {

    }

    public void handleGoogleLoginResult(Intent data) {

    }

    @Override
    public void needInstall(String url) {
        showToast(url);
    }

    @Override
    public void needUpdate(boolean hasUpdate, boolean isForceUp, String url) {
        // cancelUpdate later clears this flag if the user declines the upgrade.
        needUpdate = true;
        //需要更新
        dialogManager.showUpgradeDialog(isForceUp, url);
    }

    @Override
    public void onBan() {
        dialogManager.showBanDialog();
    }

    @Override
    public void onCancel(int type) {
        showToast(activity.getString(R.string.cancel_login));
    }


    @Override
    public void onCheckFail(String msg, String orderSn) {
        // The failed order is reported to the server with code 2 before the host gets status 204.
        netManager.payError(orderSn, 2);
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(204);
        resultBean.setMsg(msg);
        resultBean.setType(ParamBean.PAY_GOOGLE);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(msg);
    }

    @Override
    public void onCheckSuccess(NetResultBean.DataBean dataBean) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg(activity.getString(R.string.txt2));
        resultBean.setType(ParamBean.PAY_GOOGLE);
        resultBean.setData(dataBean);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        // Long.parseLong throws NumberFormatException on a non-numeric micros value, and this runs
        // after the host already has status 200.
        netManager.payPoint(Long.parseLong(dataBean.getPrice_amount_micros()), dataBean.getPrice_currency_code());
        //购买成功打点
        analyticsManager.purchase(dataBean);
    }

    @Override
    public void onCreateFail(String content) {
        dialogManager.dismissLoading();
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(203);
        resultBean.setMsg(content);
        resultBean.setType(ParamBean.PAY_GOOGLE);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(content);
    }

    @Override
    public void onException(String msg, int type, int code) {
        netManager.uploadError(msg, type, code);
    }

    @Override
    public void onFacebookError(String result) {
        showToast(result);
    }

    @Override
    public void onFacebookLogin(JSONObject jsonObject) {

    }

    /**
     * Logout records a logout event, stops the heartbeat, and removes only the stored token,
     * leaving the account and sandbox values saved by onLoginSuccess.
     */
    @Override
    public void onFacebookLogout() {
        netManager.loginPoint("logout");
        netManager.cancelHeart();
        PreferenceUtil.remove(activity, "token");
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("退出成功");
        resultBean.setType(ParamBean.LOGOUT_FACEBOOK);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void onGoogleError(String result) {
        showToast(result);
    }

    @Override
    public void onGoogleLogout() {
        netManager.loginPoint("logout");
        netManager.cancelHeart();
        PreferenceUtil.remove(activity, "token");

        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg("退出成功");
        resultBean.setType(ParamBean.LOGOUT_GOOGLE);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    /**
     * Login through an CalteriaAuth User. The user id serves as both token and account, and
     * nothing is written to preferences here, unlike onLoginSuccess.
     */
    public void onKimojiLoginSuccess(User user) {
        Log.d("LoginSuccess >>>", user.toString());
        // paramBean must be set; receiveParam assigns it before calling here, so a direct call
        // before any receiveParam throws NullPointerException.
        ParamBean.DataBean dataBean = paramBean.getData();
        // The numeric id becomes text, so an id of 42 yields "42", which is used below as both
        // token and account.
        UserUuid= user.getId()+"";
        dialogManager.dismiss(true);
        dialogManager.dismissLoading();
        //设置账户ID,后期统计数据
        if (!tapLock) {
            TapDB.setUser(UserUuid);
        }
        int versionCode  = SystemUtils.getVersionCode(activity);
        Log.e("版本号>>>>>", versionCode + "====版本号==");
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg(activity.getString(R.string.txt1));
        resultBean.setToken(UserUuid);
        resultBean.setAccount(UserUuid);
        resultBean.setName(user.getEmail());
        resultBean.setValue(user.getBalance());
        resultBean.setAvatar_url(user.getAvatarUrl());
        resultBean.setVs(versionCode+"");
        resultBean.setType(ParamBean.LOGIN_USER);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    /**
     * Every result path calls bridgeResult on this callback without a null check, so set it before
     * sending commands.
     */
    public void setCallback(BridgeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoginFail(int type, String result) {
        dialogManager.dismissLoading();
        ToastUtils.showToast(activity, result);
    }

    @Override
    public void onLoginSuccess(int type, NetResultBean bean, String name) {
        dialogManager.dismiss(true);
        dialogManager.dismissLoading();
        String token = bean.getToken();
        String account = bean.getAccount();
        dialogManager.dismiss(true);

        // The logout paths and the LOGOUT command later remove only the token key.
        PreferenceUtil.putString(activity, "token", token);
        PreferenceUtil.putString(activity, "account", account);
        PreferenceUtil.putString(activity, "sandbox", bean.getSandbox());
        // TapDB receives the MD5 digest of the account rather than the raw account.
        String md5Account = SystemUtils.EncodeMd5(account);
        if (!tapLock) {
            TapDB.setUser(md5Account);
        }
        netManager.loginPoint("login");
        netManager.heartPoint();
        int versionCode  = SystemUtils.getVersionCode(activity);
        Log.e("版本号>>>>>", versionCode + "====版本号==");
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(200);
        resultBean.setMsg(activity.getString(R.string.txt1));
        resultBean.setAccount(account);
        resultBean.setName(name);
        resultBean.setVs(versionCode+"");
        String mode = "email";
        // Maps the login type to an analytics mode and a result type: 1 gives email, 2 google, 3
        // facebook and 4 visitor. Any other value keeps mode "email" and sets no type, so the
        // visitor login started by clickVTLogin (type 4) reports LOGIN_VISITOR.
        switch (type) {
            case 1:
                mode = "email";
                resultBean.setType(ParamBean.LOGIN_USER);
                break;
            case 2:
                mode = "google";
                resultBean.setType(ParamBean.LOGIN_GOOGLE);
                break;
            case 3:
                mode = "facebook";
                resultBean.setType(ParamBean.LOGIN_FACEBOOK);
                break;
            case 4:
                mode = "visitor";
                resultBean.setType(ParamBean.LOGIN_VISITOR);
                break;
        }
        // The registration event fires only when the server marks this login as a new
        // registration.
        if (bean.getIs_register()==1){
            //注册打点
            analyticsManager.registrationComplete(mode);
        }

        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
    }

    @Override
    public void onLogoutFail(int type, String result) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(213);
        resultBean.setMsg(result);
        resultBean.setType(type);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(result);
    }

    @Override
    public void payFail(String content, String orderSn) {
        dialogManager.dismissLoading();
        netManager.payError(orderSn, 2);
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(206);
        resultBean.setMsg(content);
        resultBean.setType(ParamBean.PAY_GOOGLE);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(content);
    }

    @Override
    public void queryFail(String result) {
        dialogManager.dismissLoading();
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(205);
        resultBean.setMsg(result);
        resultBean.setType(ParamBean.PAY_GOOGLE);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(result);
    }


    /**
     * JSON in params takes precedence over bean, so callers pass either one. With both null, the
     * call fails at bean.getData().
     */
    public void receiveParam(String params, ParamBean bean) {
        if (params != null) {
            bean = GsonUtil.getInstance().jsonToBean(params, ParamBean.class);
        }
        paramBean = bean;
        ParamBean.DataBean dataBean = bean.getData();
        switch (bean.getType()) {
            case ParamBean.NEED_DIALOG:
            case ParamBean.LOGGING:
                // NEED_DIALOG falls through to LOGGING, so both look for a stored Calteria user.
                User user = CalteriaAuth.getUser(activity);
                // With no stored Calteria user, the interactive login starts. With one, login
                // completes at once without any UI.
                if (user == null) {
                    CalteriaAuth.login(activity, locale);
                    break;
                } else {
                    onKimojiLoginSuccess(user);
                }
                break;
            case ParamBean.PAY_GOOGLE:
                // The loading dialog stays up until onCreateFail, queryFail or payFail closes it;
                // the success path here does not close it.
                dialogManager.showLoadingDialog();
                analyticsManager.startPurchase(dataBean.getSku_id());
                payManager.connect(dataBean.getSku_id(),dataBean.getOut_trade_no(),dataBean.getTime());
                break;
            case ParamBean.LOGOUT://sdk退出登录
                showToast(activity.getString(R.string.logout_success));
                if (!tapLock) {
                    // The result type is LOGOUT_GOOGLE whichever way the player signed in, and
                    // only the token preference is removed.
                    TapDB.clearUser();
                }
                PreferenceUtil.remove(activity, "token");
                NetResultBean resultBean = getResultBean();
                resultBean.setStatus(200);
                resultBean.setMsg("退出成功");
                resultBean.setType(ParamBean.LOGOUT_GOOGLE);
                callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
                break;
            case ParamBean.LEVEL_UP:
                if (!tapLock) {
                    TapDB.setLevel(dataBean.getLevel());
                }
                break;
            case ParamBean.SERVER:
                // The server id is saved to preferences and sent to TapDB as text, so server 3
                // becomes "3".
                PreferenceUtil.putInt(activity, "server", dataBean.getServer());
                if (!tapLock) {
                    TapDB.setServer(dataBean.getServer() + "");
                }
                break;
            case ParamBean.Roleinfo:
                if (!tapLock) {
                    TapDB.setName(dataBean.getPname());
                    TapDB.setLevel(dataBean.getLevel());
                }
                break;
        }

    }

    @Override
    public void registerFail(String content) {
        showToast(content);
    }


    @Override
    public void registerSuccess(String uname, String pwd) {
        // Registration leads straight into an email login (type 1) with the same credentials,
        // without the loading dialog that clickUserLogin shows.
        netManager.doLogin(1, uname, pwd, null, false);
    }


    @Override
    public void shareFail(String content) {
        NetResultBean resultBean = getResultBean();
        resultBean.setStatus(209);
        resultBean.setMsg(content);
        resultBean.setType(ParamBean.SHARE_FACEBOOK);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(content);
    }

    @Override
    public void shareSuccess() {
        NetResultBean resultBean = getResultBean();
        // Status 200 together with the SHARE_FACEBOOK type tells the host that the share
        // succeeded.
        resultBean.setStatus(200);
        resultBean.setMsg("分享成功");
        resultBean.setType(ParamBean.SHARE_FACEBOOK);
        callback.bridgeResult(GsonUtil.getInstance().beanToJson(resultBean));
        showToast(activity.getString(R.string.share_success));
    }
}
