/*
 * Keeps an activity and a ShareCallback, and can check whether the package named by fb_name is
 * installed on the device.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvelix.three.callback.ShareCallback;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {

    private Activity activity;
    private static final String fb_name = "com.facebook.katana";
    private ShareCallback callback;

    public ShareManager(Activity activity, ShareCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 是否已安装Facebook
     */

    private boolean isAvailable(Context context) {
        // Collects the name of every installed package into a list and checks it for fb_name; a
        // null package list leaves the list empty, so the result is false.
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(fb_name);
    }
}
