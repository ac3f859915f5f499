/*
 * Reads one string from the application's manifest meta-data by key, and returns null when the
 * package lookup fails.
 */
package com.ralvalor.unity.game.androidsupport;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class RalvalorHelper {
    public static String getMetaValue(Application application, String key){
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // A key missing from the meta-data bundle gives null.
            return info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
