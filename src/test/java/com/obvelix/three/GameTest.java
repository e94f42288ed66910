/*
 * Robolectric tests drive MainActivity through its BridgeManager, DialogManager and engine, which
 * are pulled out by reflection, and check the login, registration, upgrade, purchase and
 * player-info flows against GameServer. RxJava's computation scheduler is routed to a
 * TestScheduler, so delayed app work runs only when a test triggers or advances that clock. Dialog
 * helpers always act on the most recently shown dialog. Answers to the game are read back from the
 * engine's sentToGame list as NetResultBean objects. GameServer's fields are static, so tearDown
 * puts version and isForce back after each test.
 */
package com.obvelix.three;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.dialog.BanDialog;
import com.obvelix.three.dialog.LoadingDialog;
import com.obvelix.three.dialog.LoginDialog;
import com.obvelix.three.dialog.SelectDialog;
import com.obvelix.three.dialog.UpgradeDialog;
import com.obvelix.three.manager.BridgeManager;
import com.obvelix.three.manager.DialogManager;
import com.obvelix.three.manager.PayManager;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.utils.GsonUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;
import com.school.calteria.MainActivity;
import com.school.calteria.R;
import com.school.calteria.Wait;
import com.tds.tapdb.sdk.TapDB;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Virtual time for all computation-scheduled work: nothing scheduled on it runs until
     * triggerActions or advanceTimeBy is called.
     */
    private final TestScheduler clock = new TestScheduler();
    private MainActivity activity;
    private BridgeManager bridge;
    private EgretNativeAndroid game;
    private DialogManager dialogs;

    /**
     * The server must be running and the scheduler hook installed before launch, so that
     * computation work started while the activity is created also lands on clock.
     */
    @Before
    public void setUp() {
        GameServer.start();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        launch();
    }

    @After
    public void tearDown() {
        // Resetting the plugins removes the clock hook, so later test classes get real schedulers;
        // upgrade changes version and isForce, and the static fields would otherwise leak into
        // other tests.
        RxJavaPlugins.reset();
        GameServer.version = 1;
        GameServer.isForce = 0;
    }

    /**
     * Builds and resumes a fresh activity and rebinds all three fields to it; upgrade calls this a
     * second time to get a new activity while GameServer gives a different answer.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (BridgeManager) field(activity, "manager");
        game = (EgretNativeAndroid) field(activity, "nativeAndroid");
        dialogs = (DialogManager) field(bridge, "dialogManager");
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field inherited from a
     * superclass is not found and NoSuchFieldException is thrown.
     */
    private static Field reach(Object o, String name) throws NoSuchFieldException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Turns any reflection failure into an AssertionError, so a renamed field fails the test and
     * callers need no throws clause.
     */
    private static Object field(Object o, String name) {
        try {
            return reach(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each poll first runs the actions already due on clock (triggerActions does not move time
     * forward) and then checks; Wait.until idles the main looper between polls and gives up after
     * 15 seconds.
     */
    private void waitFor(BooleanSupplier condition) {
        Wait.until(() -> {
            clock.triggerActions();
            return condition.getAsBoolean();
        });
    }

    /**
     * The lambda stores its match in a one-element array; the assignment test is always true once
     * the type matches, so anyMatch stops at the earliest message of that type, and every poll
     * re-parses the whole list.
     */
    private NetResultBean answer(int type) {
        NetResultBean[] found = new NetResultBean[1];
        waitFor(() -> game.sentToGame.stream()
                .map(s -> GsonUtil.getInstance().jsonToBean(s, NetResultBean.class))
                .anyMatch(b -> b.getType() == type && (found[0] = b) != null));
        return found[0];
    }

    /**
     * Robolectric's most recently shown dialog; v and the fill and click helpers below all look up
     * views in it.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static View v(int id) {
        return latest().findViewById(id);
    }

    /**
     * Moving clock five seconds ahead after the click runs whatever the click scheduled on the
     * computation scheduler within that window.
     */
    private void click(int id) {
        v(id).performClick();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
    }

    private static void fill(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    private void assertToast(int id) {
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Exact match on the message text of any entry logged under the "AnalyticsManager" tag.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("AnalyticsManager").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /**
     * Reopens the login dialog on every call, so the second login in fieldChecks starts from a
     * dialog that is shown again.
     */
    private void login(String account, String password) {
        dialogs.showLoginDialog();
        fill(R.id.et_account, account);
        fill(R.id.et_password, password);
        click(R.id.tv_login);
    }

    /**
     * Does not open any dialog: the register dialog must already be the latest one, reached by
     * clicking ll_register.
     */
    private void register(String email, String password, String confirm) {
        fill(R.id.et_register_account, email);
        fill(R.id.et_register_password, password);
        fill(R.id.et_register_confirm, confirm);
        click(R.id.tv_register);
    }

    @Test
    public void visitorLogin() {
        dialogs.showSelectDialog();
        click(R.id.ll_visitor);
        assertEquals(200, answer(6).getStatus());
        assertTrue(logged("registrationComplete visitor"));
    }

    @Test
    public void fieldChecks() {
        login("abc", "pw");
        assertToast(R.string.check_email);
        login("a@b.c", "");
        assertToast(R.string.password_empty);
        click(R.id.ll_register);
        register("abc", "p", "p");
        assertToast(R.string.check_email);
        register("a@b.c", "", "p");
        assertToast(R.string.password_empty);
        register("a@b.c", "p", "");
        assertToast(R.string.confirm_password_empty);
        register("a@b.c", "p", "q");
        assertToast(R.string.disaccord);
    }

    /**
     * GameServer keeps passwords as MD5 hashes, so the entries are hashed the same way the client
     * hashes before sending; a successful login stores a token but leaves the "pw" preference
     * empty.
     */
    @Test
    public void emailLogin() {
        GameServer.accounts.put("ann@a.com", SystemUtils.EncodeMd5("pw1"));
        GameServer.accounts.put("ban@a.com", SystemUtils.EncodeMd5("pw2"));
        GameServer.banned.add("ban@a.com");
        login("ann@a.com", "pw1");
        assertEquals(200, answer(7).getStatus());
        assertFalse(PreferenceUtil.getString(activity, "token").isEmpty());
        assertEquals("", PreferenceUtil.getString(activity, "pw"));
        login("ban@a.com", "pw2");
        // The ban shows up only after the network reply, so the test polls for it; confirming the
        // ban dialog leads back to a shown SelectDialog.
        waitFor(() -> latest() instanceof BanDialog);
        click(R.id.tv_sure);
        assertTrue(latest() instanceof SelectDialog && latest().isShowing());
    }

    @Test
    public void registerThenLogin() {
        // nanoTime makes the address unique, so the first registration cannot clash with an
        // account already held in GameServer's static map.
        String email = "new" + System.nanoTime() + "@a.com";
        dialogs.showLoginDialog();
        click(R.id.ll_register);
        register(email, "p1", "p1");
        assertEquals(200, answer(7).getStatus());
        assertEquals(email, PreferenceUtil.getString(activity, "account"));
        dialogs.showLoginDialog();
        click(R.id.ll_register);
        // Registering the same address again is expected to end with the txt3 toast instead of a
        // login answer.
        register(email, "p2", "p2");
        waitFor(() -> activity.getString(R.string.txt3).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Cancelling through tv_change reopens the login dialog and disposes netManager's loginDis;
     * showing the dialog again replaces the account shown in its text.
     */
    @Test
    public void ingDialogChange() {
        bridge.clickUserLogin("a@b.c", "pw");
        dialogs.showIngDialog("a@b.c");
        assertEquals("a@b.c" + activity.getString(R.string.logging), ((TextView) v(R.id.tv_logging)).getText().toString());
        click(R.id.tv_change);
        assertTrue(latest() instanceof LoginDialog && latest().isShowing());
        assertTrue(((Disposable) field(field(bridge, "netManager"), "loginDis")).isDisposed());
        dialogs.showIngDialog("b@b.c");
        assertEquals("b@b.c" + activity.getString(R.string.logging), ((TextView) v(R.id.tv_logging)).getText().toString());
    }

    /**
     * With isForce 1 the upgrade dialog hides its cancel button and cannot be cancelled, and
     * upgrading opens the market page for this package.
     */
    @Test
    public void upgrade() {
        GameServer.version = 2;
        GameServer.isForce = 1;
        bridge.checkUpdate();
        waitFor(() -> latest() instanceof UpgradeDialog);
        Dialog forced = latest();
        assertEquals(View.GONE, v(R.id.tv_cancel).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        click(R.id.tv_upgrade);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        GameServer.isForce = 0;
        // A relaunch gives a fresh activity; the wait also requires a dialog other than forced,
        // because latest() keeps returning the old dialog until the new one is shown.
        launch();
        bridge.checkUpdate();
        waitFor(() -> latest() instanceof UpgradeDialog && latest() != forced);
        click(R.id.tv_cancel);
        assertFalse(latest().isShowing());
    }

    /**
     * Removing A1 first means the final wait can only pass on a value written during this run.
     */
    @Test
    public void purchaseOutcome() {
        GameServer.payErrors.remove("A1");
        game.callFromGame("sendToNative", "{\"type\":3,\"data\":{\"sku_id\":\"gold_1\",\"out_trade_no\":\"A1\",\"time\":\"1\"}}");
        NetResultBean result = answer(3);
        // Billing is not available under Robolectric, so the purchase answers 206 with that
        // message, the loading dialog ends up hidden, and the server is told "2" for A1.
        assertEquals(206, result.getStatus());
        assertEquals("Billing service unavailable on device.", result.getMsg());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && !d.isShowing()));
        assertTrue(logged("startPurchase gold_1"));
        waitFor(() -> "2".equals(GameServer.payErrors.get("A1")));
    }

    /**
     * outTradeNo and skuDetails are set by reflection so that PayManager is in the state a started
     * purchase would leave; the nanoTime token keeps the purchase unique across runs.
     */
    @Test
    public void purchaseCheck() throws Exception {
        PayManager pay = (PayManager) field(bridge, "payManager");
        reach(pay, "outTradeNo").set(pay, "A2");
        reach(pay, "skuDetails").set(pay, new SkuDetails("{\"productId\":\"gold_1\",\"type\":\"inapp\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        Purchase purchase = new Purchase("{\"productId\":\"gold_1\",\"purchaseToken\":\"t" + System.nanoTime() + "\",\"purchaseTime\":5}", "sig");
        // Response code 0 is BillingClient's OK code.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        pay.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        NetResultBean result = answer(3);
        assertEquals(200, result.getStatus());
        assertEquals("990000", result.getData().getPrice_amount_micros());
        // Clearing is needed because answer returns the first match; without it the second call
        // would find the 200 answer again instead of the 204 for the repeated purchase.
        game.sentToGame.clear();
        pay.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        assertEquals(204, answer(3).getStatus());
        waitFor(() -> "2".equals(GameServer.payErrors.get("A2")));
    }

    /**
     * Type 14 sets the level, type 18 stores the server under "server" in the "obvelix_three"
     * preferences and passes it to TapDB as the string "3", and type 20 sets both name and level.
     */
    @Test
    public void playerInfo() {
        game.callFromGame("sendToNative", "{\"type\":14,\"data\":{\"level\":7}}");
        assertEquals(7, TapDB.level);
        game.callFromGame("sendToNative", "{\"type\":18,\"data\":{\"server\":3}}");
        assertEquals(3, activity.getSharedPreferences("obvelix_three", 0).getInt("server", 0));
        assertEquals("3", TapDB.server);
        game.callFromGame("sendToNative", "{\"type\":20,\"data\":{\"pname\":\"Ann\",\"level\":8}}");
        assertEquals("Ann", TapDB.name);
        assertEquals(8, TapDB.level);
    }
}
