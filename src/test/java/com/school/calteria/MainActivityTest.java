/*
 * Robolectric tests cover what MainActivity does at start: the welcome window, SDK setup, engine
 * start-up, and the dialog shown when there is no network. The static field and engine helpers
 * read private fields by reflection and are also used by the other test classes in this package.
 * In the offline test the engine is started only after the network comes back and the settings
 * screen returns.
 */
package com.school.calteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.calteria.auth.repository.Repository;
import com.tds.tapdb.sdk.TapDB;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getDeclaredField looks only at the runtime class, so inherited fields are not found; a
     * reflection failure becomes an AssertionError.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        return (EgretNativeAndroid) field(activity, "nativeAndroid");
    }

    /**
     * After setup, the welcome window shows 1%, Repository holds the configured client and
     * whitelabel ids, TapDB is initialised, and the engine's root layout is the first child of the
     * content view with all three interfaces registered.
     */
    @Test
    public void startShowsWelcomeInitsSdksAndRunsGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WelcomeWin welcome = (WelcomeWin) field(activity, "welcome");
        assertTrue(welcome.isShowing());
        assertEquals("Loading… 1%", ((TextView) welcome.findViewById(R.id.tv_welcome_step)).getText().toString());
        Repository repo = Repository.getInstance(activity);
        assertEquals("YOUR_CALTERIA_CLIENT_ID", repo.getClientId());
        assertEquals("calteria", repo.getWhitelabelId());
        assertEquals("YOUR_TAPDB_CLIENT_ID", TapDB.clientId);
        EgretNativeAndroid engine = engine(activity);
        assertEquals("http://localhost/index.html", engine.url);
        assertSame(engine.getRootFrameLayout(), activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0));
        assertTrue(engine.externalInterfaces.keySet().containsAll(java.util.Arrays.asList("sendToNative", "@onState", "@onError")));
    }

    @Test
    public void offlineDialogOpensWirelessSettingsOrFinishes() {
        // The active network is saved so it can be put back later; setting it to null makes the
        // activity find no connection while it starts.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the wireless settings without finishing the activity, and the
        // engine stays without a URL until the settings result comes back while the device is
        // online again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());
        assertEquals(null, engine(activity).url);
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("http://localhost/index.html", engine(activity).url);

        // The same dialog is still referenced, so its negative button can be tested afterwards: it
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
