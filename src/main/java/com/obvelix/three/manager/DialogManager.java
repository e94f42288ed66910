/*
 * Builds the sign-in dialogs and shows them on demand: account choice, account login,
 * registration, a "logging in" notice, loading, ban and upgrade. Each dialog is created on its
 * first show and reused afterwards, so its listeners are attached only once. Back, confirm and
 * cancel buttons route through this object's onClick, while action buttons use RxView click
 * streams throttled with throttleFirst. Login and registration input is checked here, and a toast
 * is shown on the first failing check; only input that passes every check reaches DialogCallback.
 * The input fields are looked up only when their dialog is first built, so userLogin and register
 * work only after showLoginDialog or showRegisterDialog has run; their buttons exist only inside
 * those dialogs.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.obvelix.three.callback.DialogCallback;
import com.obvelix.three.dialog.BanDialog;
import com.obvelix.three.dialog.IngDialog;
import com.obvelix.three.dialog.LoadingDialog;
import com.obvelix.three.dialog.LoginDialog;
import com.obvelix.three.dialog.RegisterDialog;
import com.obvelix.three.dialog.SelectDialog;
import com.obvelix.three.dialog.UpgradeDialog;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.RegexUtils;
import com.obvelix.three.utils.SystemUtils;
import com.obvelix.three.utils.ToastUtils;
import com.school.calteria.R;

import java.util.concurrent.TimeUnit;

/**
 * 弹窗
 */

public class DialogManager implements View.OnClickListener {

    /**
     * Each field stays null until its show method first runs, which is why every dismiss path
     * checks for null before calling isShowing.
     */
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private IngDialog ingDialog;
    private SelectDialog selectDialog;
    private LoadingDialog loadingDialog;
    private BanDialog banDialog;
    private UpgradeDialog upgradeDialog;

    private DialogCallback callback;
    private Activity activity;

    public DialogManager(Activity activity, DialogCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * The login fields are assigned in showLoginDialog and the register fields in
     * showRegisterDialog; before that they are null.
     */
    private EditText etAccount, etPassword;
    private EditText etRegisterAccount, etRegisterPassword, etRegisterConfirm;

    private void register() {
        String email = etRegisterAccount.getText().toString();
        String password = etRegisterPassword.getText().toString();
        String confirm = etRegisterConfirm.getText().toString();
        if (!RegexUtils.isEmail(email)) {
            ToastUtils.showToast(activity, activity.getString(R.string.check_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.password_empty));
            return;
        }
        if (TextUtils.isEmpty(confirm)) {
            ToastUtils.showToast(activity, activity.getString(R.string.confirm_password_empty));
            return;
        }
        // The comparison is exact and case-sensitive, so "Abc" and "abc" count as different.
        if (!confirm.equals(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.disaccord));
            return;
        }
        callback.clickRegister(email, password);
    }

    private void showRegisterDialog() {
        if (registerDialog == null) {
            registerDialog = new RegisterDialog(activity);
            View content = registerDialog.getContentView();
            // With throttleFirst at 3000 ms, only the first tap in each 3-second window calls
            // register, so quick repeated taps send one callback.
            RxView.clicks(content.findViewById(R.id.tv_register))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> register());
            content.findViewById(R.id.iv_register_back).setOnClickListener(this);
            etRegisterAccount = content.findViewById(R.id.et_register_account);
            etRegisterPassword = content.findViewById(R.id.et_register_password);
            etRegisterConfirm = content.findViewById(R.id.et_register_confirm);
        }
        // The fields are cleared only when the dialog is not already visible, so calling this
        // again while it is open keeps what the user has typed.
        if (!registerDialog.isShowing()) {
            etRegisterPassword.setText("");
            etRegisterConfirm.setText("");
            etRegisterAccount.setText("");
            etRegisterAccount.requestFocus();
            registerDialog.show();
        }
    }

    /**
     * This applies the same email and non-empty password checks as register, in that order, before
     * handing the raw values to clickUserLogin.
     */
    private void userLogin() {
        String account = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        if (!RegexUtils.isEmail(account)) {
            ToastUtils.showToast(activity, activity.getString(R.string.check_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(activity, activity.getString(R.string.password_empty));
            return;
        }
        Log.e("userLogin>>>>>", "" + account);
        callback.clickUserLogin(account, password);
    }

    /**
     * When flag is true, the select and login dialogs are also closed; the register and "logging
     * in" dialogs are closed whatever the flag. The loading, ban and upgrade dialogs are never
     * touched here.
     */
    public void dismiss(boolean flag) {
        if (flag) {
            if (selectDialog != null && selectDialog.isShowing())
                selectDialog.dismiss();
            if (loginDialog != null && loginDialog.isShowing())
                loginDialog.dismiss();
        }
        if (registerDialog != null && registerDialog.isShowing())
            registerDialog.dismiss();
        if (ingDialog != null && ingDialog.isShowing())
            ingDialog.dismiss();
    }

    /**
     * Any exception from dismissing is printed and swallowed, so callers such as showLoadingDialog
     * always go on.
     */
    public void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This handles only the four view ids wired to this object: the login back button, the
     * register back button, the ban dialog's confirm button and the upgrade dialog's cancel
     * button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_login_back) {
            if (loginDialog != null && loginDialog.isShowing())
                loginDialog.dismiss();
        } else if (id == R.id.iv_register_back) {
            if (registerDialog != null && registerDialog.isShowing())
                registerDialog.dismiss();
        } else if (id == R.id.tv_sure) {
            if (banDialog != null && banDialog.isShowing())
                banDialog.dismiss();
            // Confirming the ban closes every sign-in dialog and then reopens the account-choice
            // dialog, so the user starts sign-in again.
            dismiss(true);
            showSelectDialog();
        } else if (id == R.id.tv_cancel) {
            // The callback is told about the cancel before the dialog closes. This button is
            // visible only when the upgrade was not forced at creation.
            callback.cancelUpdate();
            if (upgradeDialog != null && upgradeDialog.isShowing())
                upgradeDialog.dismiss();
        }
    }


    /**
     * All other sign-in dialogs are closed first, so the ban notice is the only one left on
     * screen.
     */
    public void showBanDialog() {
        dismiss(true);
        if (banDialog == null) {
            banDialog = new BanDialog(activity);
            View content = banDialog.getContentView();
            content.findViewById(R.id.tv_sure).setOnClickListener(this);
        }
        if (!banDialog.isShowing())
            banDialog.show();
    }

    public void showIngDialog(String account) {
        // TextUtils.isEmpty is true for null, so a null account becomes "" rather than the text
        // "null" in the label.
        if (TextUtils.isEmpty(account))
            account = "";
        if (ingDialog == null) {
            ingDialog = new IngDialog(activity);
            View content = ingDialog.getContentView();
            RxView.clicks(content.findViewById(R.id.tv_change))
                    .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> {
                        // The "change account" button closes the sign-in dialogs, opens the login
                        // dialog, and only then notifies the callback.
                        dismiss(true);
                        showLoginDialog();
                        callback.clickChange();
                    });
        }
        TextView tvIng = ingDialog.getContentView().findViewById(R.id.tv_logging);
        tvIng.setText(account + activity.getString(R.string.logging));
        if (!ingDialog.isShowing())
            ingDialog.show();
    }

    public void showLoadingDialog() {
        // Any loading dialog already on screen is closed first, and the check below then shows it
        // again, so a repeated call re-shows a single dialog.
        dismissLoading();
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity);
        // Because the dialog is not cancelable, it stays open until dismissLoading is called.
        loadingDialog.setCancelable(false);
        try {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(activity);
            View content = loginDialog.getContentView();
            RxView.clicks(content.findViewById(R.id.ll_register))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> showRegisterDialog());
            RxView.clicks(content.findViewById(R.id.tv_login))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> userLogin());
            content.findViewById(R.id.iv_login_back).setOnClickListener(this);
            etAccount = content.findViewById(R.id.et_account);
            etPassword = content.findViewById(R.id.et_password);
        }
        // If an account is stored under "account", both fields are prefilled from preferences.
        // Otherwise both are cleared and focus goes to the account field. NetManager.doLogin
        // removes "pw" on every attempt.
        String account = PreferenceUtil.getString(activity, "account");
        String password = PreferenceUtil.getString(activity, "pw");
        if (TextUtils.isEmpty(account)) {
            etPassword.setText("");
            etAccount.setText("");
            etAccount.requestFocus();
        } else {
            etPassword.setText(password);
            etAccount.setText(account);
        }
        if (!loginDialog.isShowing())
            loginDialog.show();
    }

    public void showSelectDialog() {
        if (selectDialog == null) {
            selectDialog = new SelectDialog(activity);
            View content = selectDialog.getContentView();
            // Tapping the user entry opens the login dialog on top of this one; the other three
            // entries only notify the callback. The visitor entry is throttled at 2 seconds and
            // the rest at 3.
            RxView.clicks(content.findViewById(R.id.ll_user))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> showLoginDialog());
            RxView.clicks(content.findViewById(R.id.rl_fb_login))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> callback.clickFBLogin());
            RxView.clicks(content.findViewById(R.id.rl_gg_login))
                    .throttleFirst(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> callback.clickGGLogin());
            RxView.clicks(content.findViewById(R.id.ll_visitor))
                    .throttleFirst(2000L, TimeUnit.MILLISECONDS)
                    .subscribe(o -> callback.clickVTLogin());
        }
        if (!selectDialog.isShowing())
            selectDialog.show();
    }

    public void showUpgradeDialog(boolean isForce, String url) {
        if (upgradeDialog == null) {
            upgradeDialog = new UpgradeDialog(activity);
            View content = upgradeDialog.getContentView();
            TextView tvCancel = content.findViewById(R.id.tv_cancel);
            TextView tvUpgrade = content.findViewById(R.id.tv_upgrade);
            // isForce is applied only when the dialog is first created; later calls reuse that
            // first setting for cancel visibility and cancelability.
            if (isForce) {
                tvCancel.setVisibility(View.GONE);
                upgradeDialog.setCancelable(false);
            } else {
                tvCancel.setVisibility(View.VISIBLE);
                upgradeDialog.setCancelable(true);
            }
            tvCancel.setOnClickListener(this);
            // The upgrade button opens the detail page for this app's own package through
            // SystemUtils.launchAppDetail; the url argument plays no part in it.
            tvUpgrade.setOnClickListener((v) -> {
                //跳转应用商店详情页
                SystemUtils.launchAppDetail(activity, activity.getPackageName());
            });
        }
        if (!upgradeDialog.isShowing())
            upgradeDialog.show();
    }

}
