// Stand-in for the TapDB analytics SDK (outside code that no registry serves): it sends nothing,
// it only keeps and logs what it is told.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public class TapDB {
    private static final String TAG = "TapDB";

    public static String clientId;
    public static String user;
    public static int level;
    public static String server;
    public static String name;

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        TapDB.clientId = clientId;
        Log.i(TAG, "init " + clientId + " channel " + channel);
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "user " + userId);
    }

    public static void clearUser() {
        user = null;
        Log.i(TAG, "user cleared");
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.i(TAG, "level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.i(TAG, "server " + server);
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.i(TAG, "name " + name);
    }
}
