package com.eldavex.athlete;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class KOIApplication extends Application {

    /** The app's version name, from the package info. */
    public static String versionName;

    private static Context sContext;

    /** The process context used by the static helpers. */
    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // the settings' defaults (notices on, Wi-Fi only) hold before Settings is first opened
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Package info not found");
        }
    }
}
