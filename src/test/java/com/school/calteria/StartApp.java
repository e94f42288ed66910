package com.school.calteria;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AuthApiServer;
import standin.GameServer;

/**
 * The README's start command: MainActivity under Robolectric with the stand-in servers running.
 * The game's messages come from -Dgame.messages (separated by ';'); the engine stand-in prints
 * what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        AuthApiServer.start();
        GameServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid engine = MainActivityTest.engine(activity);
        System.out.println("engine started with " + engine.url);
        for (String message : System.getProperty("game.messages", "{\"type\":100};{\"type\":11}").split(";")) {
            System.out.println("game sends: " + message);
            engine.callFromGame("sendToNative", message);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        }
    }
}
