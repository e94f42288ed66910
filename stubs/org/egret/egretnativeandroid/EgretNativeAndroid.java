// Stand-in for the Egret native engine (outside code that no registry serves). It renders
// nothing and loads no page: it keeps the interfaces the app registers so that the game side
// (a test or the start command) can call them, and it records and prints what the app sends
// to the game.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    public final Config config = new Config();
    public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    public final List<String> sentToGame = new ArrayList<>();
    public String url;
    public boolean running;
    public boolean exited;
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        externalInterfaces.put(name, callback);
    }

    /** The game side calls the interface that the app registered under this name. */
    public void callFromGame(String name, String message) {
        externalInterfaces.get(name).callback(message);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.add(message);
        System.out.println("game received through " + name + ": " + message);
    }

    public boolean initialize(String url) {
        this.url = url;
        running = true;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = true;
    }

    public void exitGame() {
        running = false;
        exited = true;
    }
}
