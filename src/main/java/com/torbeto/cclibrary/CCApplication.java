/*
 * Application entry point that sets up process-wide services in a fixed order: the static
 * instance, log files, Firebase Crashlytics, version logging, the overflow-menu tweak, analytics,
 * language, and then the metadata database, sorter, bitmap sizes and settings migration. The
 * static instance is stored first because later steps, such as CCAnalytics checking the opt-out
 * setting, reach the context through getAppContext. A failure to open the metadata database is
 * logged and does not stop startup, which leaves localManager null.
 */
package com.torbeto.cclibrary;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;

import java.lang.reflect.Field;

public class CCApplication extends Application {
    private static CCApplication instance;

    private MetadataManager localManager;
    private Sorter localSorter;
    private CCAnalytics ccAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything calls getAppContext, including the CCAnalytics constructor
        // below.
        instance = this;

        LogFileControl.onApplicationStart(getApplicationContext());

        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        String appName;
        String versionName;
        int versionNumber;

        // Any failure reading package info falls back to "Unknown" names and version 0, so the
        // startup log line still prints.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName = packageInfo.packageName;
            versionName = packageInfo.versionName;
            versionNumber = packageInfo.versionCode;
        } catch (Throwable e) {
            appName = "Unknown";
            versionName = "Unknown";
            versionNumber = 0;
        }

        // Debuggable builds show all log messages; release builds leave the flag false.
        Data.showAllMessages = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        Data.l(0, "Application %s started. CC version %s:%d, Android version %d, " +
                        "Device kind '%s', product id '%s', serial '%s'",
                appName, versionName, versionNumber, Build.VERSION.SDK_INT,
                Build.MODEL, Build.PRODUCT, Build.SERIAL);

        Data.l("Analytics: isBetaVersion:%b", false);

        makeActionOverflowMenuShown(getApplicationContext());

        // Kept in a field; building it installs the crash reporter and fills CCAnalytics' static
        // tracker.
        ccAnalytics = new CCAnalytics(this);
        Data.checkLanguage(getApplicationContext());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Data.l("Density information: %s, densityDPI=%d", metrics.toString(), metrics.densityDpi);

        // Database open errors are caught so the app still launches; localManager then stays null.
        try {
            localManager = MetadataManager.getInitialInstance(getApplicationContext());
        }
        catch (Throwable e) {
            Data.l("Exception trying to open CC database", e);
        }

        localSorter = Sorter.getInitialInstance(getApplicationContext());
        Book.initialiseBitmapSizes(getApplicationContext());
        AppSettings.migrateAllSettings(getApplicationContext());
    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false, so
     * the system reports no hardware menu key. Any reflection failure is caught and only logged.
     */
    public static void makeActionOverflowMenuShown(Context context) {
        //devices with a hardware menu button don't show the action overflow menu
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                Data.l("Forcing the overflow menu to appear. Has button=%b",
                        menuKeyField.getBoolean(config));
                menuKeyField.setBoolean(config, false);
            }
            else {
                Data.l("Failed to fetch menu button exists from context");
            }
        } catch (Exception e) {
            Data.l("In makeActionOverflowMenuShown", e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex as early as possible, before onCreate runs code that may live in
        // secondary dex files.
        MultiDex.install(this);
    }

    /**
     * Throws NullPointerException if called before onCreate has stored the instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

}
