/*
 * Robolectric tests play the game's side: each one sends JSON through callFromGame("sendToNative")
 * and checks answers in sentToGame, started activities, toasts, preferences and TapDB's static
 * fields. Before each test AuthApiServer is started, a new MainActivity is built and Repository's
 * local data is cleared, so no user is stored at the start. send drains the main looper after each
 * message, while answer polls, because replies coming from the network arrive on other threads.
 * Users are signed in through CalteriaAuth directly, not through the activity.
 */
package com.school.calteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.calteria.auth.CalteriaAuth;
import com.calteria.auth.OnResult;
import com.calteria.auth.model.User;
import com.calteria.auth.repository.Repository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvelix.three.utils.PreferenceUtil;
import com.tds.tapdb.sdk.TapDB;

import layaair.autoupdateversion.AutoUpdateAPK;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import standin.AuthApiServer;

@RunWith(RobolectricTestRunner.class)
public class GameMessagesTest {
    private MainActivity activity;
    private EgretNativeAndroid engine;

    @Before
    public void start() {
        AuthApiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Repository.getInstance(activity).clearLocalData();
        engine = MainActivityTest.engine(activity);
    }

    /**
     * Idling runs only the work already posted to the main looper; results from background threads
     * are waited for by answer or Wait.until.
     */
    private void send(String json) {
        engine.callFromGame("sendToNative", json);
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * The trailing comma stops one type matching another, for example "\"type\":1," does not match
     * "\"type\":100,". Of several answers of the same type, the last one sent is returned.
     */
    private JsonObject answer(int type) {
        Wait.until(() -> engine.sentToGame.stream().anyMatch(m -> m.contains("\"type\":" + type + ",")));
        String last = null;
        for (String m : engine.sentToGame) if (m.contains("\"type\":" + type + ",")) last = m;
        return JsonParser.parseString(last).getAsJsonObject();
    }

    /**
     * Signs in with fixed credentials, waits for the callback flag and returns the user that
     * CalteriaAuth now holds.
     */
    private User login() {
        boolean[] done = {false};
        CalteriaAuth.loginByPassword(activity, "ann@calteria.test", "secret", new OnResult<Void>() {
            public void onSuccess(Void data) {
                done[0] = true;
            }

            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Wait.until(() -> done[0]);
        return CalteriaAuth.getUser(activity);
    }

    /**
     * A type 7 answer uses the user id as both token and account, the email as name, the balance
     * as value and the avatar URL, with vs always "1".
     */
    private void assertLoginAnswer(User user) {
        JsonObject a = answer(7);
        assertEquals(200, a.get("status").getAsInt());
        assertEquals(user.getId() + "", a.get("token").getAsString());
        assertEquals(user.getId() + "", a.get("account").getAsString());
        assertEquals(user.getEmail(), a.get("name").getAsString());
        assertEquals(user.getBalance(), a.get("value").getAsInt());
        assertEquals(user.getAvatarUrl(), a.get("avatar_url").getAsString());
        assertEquals("1", a.get("vs").getAsString());
    }

    @Test
    public void type100ClosesWelcome() {
        send("{\"type\":100}");
        assertFalse(((WelcomeWin) MainActivityTest.field(activity, "welcome")).isShowing());
    }

    /**
     * Type 100 hides the welcome window first, so the assertion shows that type 1 reopens it at
     * 30% and starts AuthCallbackActivity with request code 256; nothing is sent to the game until
     * that result comes back with RESULT_OK after a login.
     */
    @Test
    public void type1WithoutUserSignsInThroughSdk() {
        send("{\"type\":100}");
        send("{\"type\":1}");
        WelcomeWin welcome = (WelcomeWin) MainActivityTest.field(activity, "welcome");
        assertTrue(welcome.isShowing());
        assertEquals("Loading… 30%", ((TextView) welcome.findViewById(R.id.tv_welcome_step)).getText().toString());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(256, started.requestCode);
        assertEquals("com.calteria.auth.ui.AuthCallbackActivity", started.intent.getComponent().getClassName());
        assertTrue(engine.sentToGame.isEmpty());

        User user = login();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertLoginAnswer(user);
    }

    /**
     * When a user is already stored, type 12 answers with no activity started.
     */
    @Test
    public void type12WithStoredUserAnswersAtOnce() {
        User user = login();
        send("{\"type\":12}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertLoginAnswer(user);
    }

    /**
     * The token preference and the TapDB user are set beforehand so the test can see type 11 clear
     * both; it also starts the request-257 activity with web_logout set and answers type 4 with
     * status 200.
     */
    @Test
    public void type11LogsOut() {
        PreferenceUtil.putString(activity, "token", "t");
        TapDB.setUser("u");
        send("{\"type\":11}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(257, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("web_logout", false));
        assertEquals(activity.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtil.getString(activity, "token"));
        assertNull(TapDB.user);
        assertEquals(200, answer(4).get("status").getAsInt());
    }

    /**
     * Before login there is no whitelabel and only a toast appears; after login, type 201 opens
     * the "en" buy URL and type 202 opens the "en" support URL with ACTION_VIEW.
     */
    @Test
    public void types201And202OpenWhitelabelPages() {
        send("{\"type\":201}");
        assertEquals("Whitelabel == null", ShadowToast.getTextOfLatestToast());
        login();
        send("{\"type\":201}");
        assertEquals(CalteriaAuth.getWhitelabel(activity).getBuyErogoldUrl().get("en"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        send("{\"type\":202}");
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(CalteriaAuth.getWhitelabel(activity).getSupportUrl().get("en"), support.getDataString());
    }

    /**
     * The payment takes 7 from the balance read at login, so a balance of 100 must come back in
     * the 203 answer as 93.
     */
    @Test
    public void type203ReloadsBalance() {
        int balance = login().getBalance();
        boolean[] paid = {false};
        CalteriaAuth.proceedPayment(activity, "R1", 7, new OnResult<Void>() {
            public void onSuccess(Void data) {
                paid[0] = true;
            }

            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Wait.until(() -> paid[0]);
        send("{\"type\":203}");
        assertEquals(balance - 7, answer(203).get("value").getAsInt());
    }

    /**
     * The 105 answer echoes the price as value and carries the access token as token and the token
     * type as name.
     */
    @Test
    public void type105PaysAndAnswersPaymentInfo() {
        login();
        send("{\"type\":1}");
        send("{\"type\":105,\"data\":{\"out_trade_no\":\"A1\",\"price\":5}}");
        JsonObject a = answer(105);
        assertEquals(200, a.get("status").getAsInt());
        assertEquals("ok", a.get("msg").getAsString());
        assertEquals(5, a.get("value").getAsInt());
        assertEquals(CalteriaAuth.getToken(activity).getAccessToken(), a.get("token").getAsString());
        assertEquals(CalteriaAuth.getToken(activity).getTokenType(), a.get("name").getAsString());
    }

    @Test
    public void type105WithoutLoginAnswersError() {
        send("{\"type\":105,\"data\":{\"out_trade_no\":\"A1\",\"price\":5}}");
        JsonObject a = answer(105);
        assertEquals(100, a.get("status").getAsInt());
        assertEquals("The token can't be null.", a.get("msg").getAsString());
    }

    @Test
    public void backKeyExitsEngine() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(engine.exited);
    }

    /**
     * AutoUpdateAPK calls the callback at once with its static answer: 2 reaches the callback,
     * while 3 leaves got at 2 and exits the engine. The answer is set back to 1 because the static
     * field is shared with every later test.
     */
    @Test
    public void selfUpdaterDecidesWhenHandled() {
        config.GetInstance().init(new ByteArrayInputStream("IsHandleUpdateAPK=1".getBytes()));
        int[] got = {0};
        ValueCallback<Integer> callback = value -> got[0] = value;
        AutoUpdateAPK.answer = 2;
        activity.checkApkUpdate(activity, callback);
        assertEquals(2, got[0]);
        AutoUpdateAPK.answer = 3;
        activity.checkApkUpdate(activity, callback);
        assertEquals(2, got[0]);
        assertTrue(engine.exited);
        AutoUpdateAPK.answer = 1;
    }
}
