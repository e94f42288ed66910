// Stand-in for the engine's self-updater (outside code that no registry serves). It has no update
// to offer, so it answers 1 (run the game) unless its answer is set to another value.
package layaair.autoupdateversion;

import android.content.Context;
import android.webkit.ValueCallback;

public class AutoUpdateAPK {
    public static int answer = 1;

    public AutoUpdateAPK(Context context, String url, ValueCallback<Integer> callback) {
        callback.onReceiveValue(answer);
    }
}
