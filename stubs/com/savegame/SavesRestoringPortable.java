// Stand-in for the save-restoring library (outside code that no registry serves): there are no
// saves to restore here, so it only logs the call.
package com.savegame;

import android.content.Context;
import android.util.Log;

public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
        Log.i("SavesRestoringPortable", "no saves to restore for " + context.getPackageName());
    }
}
