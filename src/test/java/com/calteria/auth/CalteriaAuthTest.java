/*
 * Robolectric tests that drive the CalteriaAuth entry points against a local AuthApiServer. They
 * cover browser login, signup and logout, password login and registration, token refresh, quest
 * data points, payments and the outdated-API dialog. Asynchronous calls report through OnResult,
 * so each test wraps them in a Listener and blocks on Wait.until. setUp gives every test a fresh
 * activity with cleared local data. Browser steps are replayed by opening the authorize or logout
 * URL directly and feeding the redirect back to AuthCallbackActivity.
 */
package com.calteria.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calteria.auth.model.DataPoint;
import com.calteria.auth.model.PaymentInfo;
import com.calteria.auth.model.QuestData;
import com.calteria.auth.model.Token;
import com.calteria.auth.model.User;
import com.calteria.auth.repository.Repository;
import com.calteria.auth.repository.Storage;
import com.calteria.auth.ui.AuthCallbackActivity;
import com.calteria.auth.util.ApiOutdatedException;
import com.school.calteria.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import retrofit2.HttpException;
import standin.AuthApiServer;

@RunWith(RobolectricTestRunner.class)
public class CalteriaAuthTest {
    private AppCompatActivity host;

    /**
     * Built as an anonymous subclass whose initializer starts the call with this as the callback,
     * so the request begins during construction.
     */
    static class Listener<T> implements OnResult<T> {
        /**
         * Volatile so the polling thread sees the flag; data and error are written before it is
         * set.
         */
        volatile boolean done;
        boolean ok;
        T data;
        Throwable error;

        public void onSuccess(T data) {
            this.data = data;
            ok = done = true;
        }

        public void onFailure(Throwable t) {
            error = t;
            done = true;
        }

        /**
         * Waits for the callback, then fails the test with the error text if the call did not
         * succeed.
         */
        T await() {
            Wait.until(() -> done);
            assertTrue(String.valueOf(error), ok);
            return data;
        }

        /**
         * Waits for the callback and asserts it failed, returning the error for further checks.
         */
        Throwable failure() {
            Wait.until(() -> done);
            assertFalse(ok);
            return error;
        }
    }

    @Before
    public void setUp() {
        AuthApiServer.start();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Initializes with client id client, which the authorize URL is later checked to carry.
        CalteriaAuth.init(host, "client");
        // Cleared so no token or user from an earlier test carries over.
        Repository.getInstance(host).clearLocalData();
    }

    /**
     * Signs in the known test account by password and waits for success.
     */
    private void passwordLogin() {
        new Listener<Void>() {{ CalteriaAuth.loginByPassword(host, "ann@calteria.test", "secret", this); }}.await();
    }

    private ActivityController<AuthCallbackActivity> callback(int requestCode) {
        // The SDK starts AuthCallbackActivity for a result; these tests expect request code 256
        // for login and signup and 257 for logout.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The same launch also sits in the plain started-activity queue; popping it keeps that
        // queue empty for the later check that no activity was started.
        shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AuthCallbackActivity.class, started.intent).setup();
    }

    private Uri browserUrl(Activity activity) {
        // Waits until the callback activity has launched its ACTION_VIEW intent, which carries the
        // page a browser would open.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }

    private void browseAndReturn(ActivityController<AuthCallbackActivity> c, Uri url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Redirects are not followed, so the 302 Location, which is the app's redirect URI with
        // its parameters, can be passed to the callback activity as a new intent.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location"))));
        Wait.until(() -> c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    private User browserSignIn(boolean signup) throws Exception {
        if (signup) CalteriaAuth.signup(host); else CalteriaAuth.login(host);
        ActivityController<AuthCallbackActivity> c = callback(256);
        Uri url = browserUrl(c.get());
        assertTrue(url.toString().startsWith(AuthApiServer.BASE + "/oauth/authorize?"));
        // A PKCE S256 challenge is a 32-byte SHA-256 digest in unpadded base64url, which is always
        // 43 characters long.
        assertEquals(43, url.getQueryParameter("code_challenge").length());
        assertEquals("com.school.calteria://auth", url.getQueryParameter("redirect_uri"));
        assertEquals("client", url.getQueryParameter("client_id"));
        assertEquals("en", url.getQueryParameter("locale"));
        // force_registration mirrors the signup flag as the text true or false.
        assertEquals(String.valueOf(signup), url.getQueryParameter("force_registration"));
        browseAndReturn(c, url);
        // The user handed back in the result intent must equal the one the SDK stored.
        User user = (User) shadowOf(c.get()).getResultIntent().getSerializableExtra(CalteriaAuth.EXTRA_USER);
        assertEquals(user, CalteriaAuth.getUser(host));
        assertEquals("Bearer", CalteriaAuth.getToken(host).getTokenType());
        return user;
    }

    @Test
    public void loginThroughBrowserReturnsUserAndToken() throws Exception {
        assertEquals("ann@calteria.test", browserSignIn(false).getEmail());
    }

    @Test
    public void signupThroughBrowserReturnsNewUser() throws Exception {
        // A signup creates a fresh account, so its email differs from the known account and its
        // balance starts at zero.
        User user = browserSignIn(true);
        assertNotEquals("ann@calteria.test", user.getEmail());
        assertEquals(0, user.getBalance());
    }

    @Test
    public void logoutClearsLocalDataAndWebLogoutReturnsFromBrowser() throws Exception {
        passwordLogin();
        // Logout without the web flag finishes the callback activity at once and clears the stored
        // token and user.
        CalteriaAuth.logout(host);
        ActivityController<AuthCallbackActivity> local = callback(257);
        Wait.until(() -> local.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(local.get()).getResultCode());
        assertNull(CalteriaAuth.getToken(host));
        assertNull(CalteriaAuth.getUser(host));

        passwordLogin();
        String accessToken = CalteriaAuth.getToken(host).getAccessToken();
        // With the web flag, the browser is sent to /logout with the old access token, and the
        // local token and whitelabel are gone before the browser returns.
        CalteriaAuth.logout(host, true);
        ActivityController<AuthCallbackActivity> web = callback(257);
        Uri url = browserUrl(web.get());
        assertEquals(AuthApiServer.BASE + "/logout", url.toString().substring(0, url.toString().indexOf('?')));
        assertEquals(accessToken, url.getQueryParameter("token"));
        assertNull(CalteriaAuth.getToken(host));
        assertNull(CalteriaAuth.getWhitelabel(host));
        browseAndReturn(web, url);
    }

    @Test
    public void accountCallsReachTheServer() {
        Throwable wrong = new Listener<Void>() {{
            CalteriaAuth.loginByPassword(host, "ann@calteria.test", "wrong", this);
        }}.failure();
        assertEquals(400, ((HttpException) wrong).code());
        // The failed login stored no token, so reloading the user fails with a
        // NullPointerException rather than a server error.
        assertTrue(new Listener<Void>() {{ CalteriaAuth.reloadUser(host, this); }}.failure() instanceof NullPointerException);

        // nanoTime keeps the email unique across runs against the same server.
        String email = "reg" + System.nanoTime() + "@calteria.test";
        new Listener<Void>() {{ CalteriaAuth.registerUser(host, "secret", "reg", "pw123456", email, true, this); }}.await();
        new Listener<Void>() {{ CalteriaAuth.loginByPassword(host, email, "pw123456", this); }}.await();
        assertEquals(email, CalteriaAuth.getUser(host).getEmail());

        String before = CalteriaAuth.getToken(host).getAccessToken();
        new Listener<Void>() {{ CalteriaAuth.refreshToken(host, this); }}.await();
        // A refresh must replace the access token with a new one.
        assertNotEquals(before, CalteriaAuth.getToken(host).getAccessToken());
        new Listener<Void>() {{ CalteriaAuth.reloadUser(host, this); }}.await();
        assertEquals(email, CalteriaAuth.getUser(host).getEmail());
    }

    @Test
    public void questDataPointsAndPayment() {
        passwordLogin();
        int balance = CalteriaAuth.getUser(host).getBalance();
        QuestData before = new Listener<QuestData>() {{ CalteriaAuth.loadCurrentQuest(host, this); }}.await();
        new Listener<Void>() {{
            CalteriaAuth.addDataPoints(host, Arrays.asList(new DataPoint("level", 5), new DataPoint("kills", 3)), this);
        }}.await();
        QuestData after = new Listener<QuestData>() {{ CalteriaAuth.loadCurrentQuest(host, this); }}.await();
        // The two data points add 5 + 3 = 8 to the score total.
        assertEquals(before.getUserScore().getTotal() + 8, after.getUserScore().getTotal());

        String paymentId = "order" + System.nanoTime();
        // A 30-point payment with a unique id must be readable back and must lower the earlier
        // balance by 30.
        new Listener<Void>() {{ CalteriaAuth.proceedPayment(host, paymentId, 30, this); }}.await();
        PaymentInfo info = new Listener<PaymentInfo>() {{ CalteriaAuth.loadPaymentInfo(host, paymentId, this); }}.await();
        assertEquals(paymentId, info.getPaymentId());
        assertEquals(30, info.getDebitAmount());
        new Listener<Void>() {{ CalteriaAuth.reloadUser(host, this); }}.await();
        assertEquals(balance - 30, CalteriaAuth.getUser(host).getBalance());
    }

    @Test
    public void outdatedApiFailsAndShowsUpdateUrl() {
        // Raising the server's minimum version makes the SDK's API outdated for this test; finally
        // restores 1.0 for the other tests.
        AuthApiServer.minVersion = "1.1";
        try {
            Throwable error = new Listener<Void>() {{ CalteriaAuth.loadWhitelabel(host, this); }}.failure();
            assertTrue(error instanceof ApiOutdatedException);
            Wait.until(() -> ShadowDialog.getLatestDialog() != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The dialog message must end with the update address, which here is the server base
            // URL.
            assertTrue(message.getText().toString().endsWith(": " + AuthApiServer.BASE));

            Dialog first = ShadowDialog.getLatestDialog();
            first.dismiss();
            // With the stored update URL cleared and a different whitelabel id, a second failure
            // must show a new dialog.
            Storage.getInstance(host).setApiUpdateUrl(null);
            Repository.getInstance(host).setWhitelabelId("other");
            new Listener<Void>() {{ CalteriaAuth.loadWhitelabel(host, this); }}.failure();
            Wait.until(() -> ShadowDialog.getLatestDialog() != first);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs pending main-looper work so that any activity the button starts has been
            // recorded.
            shadowOf(host.getMainLooper()).idle();
            // The test expects the positive button of this second dialog to start no activity.
            assertNull(shadowOf(host).getNextStartedActivity());
        } finally {
            AuthApiServer.minVersion = "1.0";
        }
    }

    @Test
    public void expiredTokenIsRefreshedBeforeReload() {
        passwordLogin();
        Token t = CalteriaAuth.getToken(host);
        // receivedAt 0 makes the token expired, since the current epoch second is far past 0 +
        // expiresIn for any realistic expiresIn.
        Storage.getInstance(host).setToken(new Token(t.getAccessToken(), t.getTokenType(), t.getRefreshToken(), t.getExpiresIn(), 0));
        new Listener<Void>() {{ CalteriaAuth.reloadUser(host, this); }}.await();
        assertNotEquals(t.getAccessToken(), CalteriaAuth.getToken(host).getAccessToken());
        // reloadUser must have refreshed the token first: the new token differs from the old one
        // and is not expired.
        assertFalse(CalteriaAuth.getToken(host).isExpired());
    }
}
