/*
 * Sends Google Analytics events for this app and installs a crash reporter that forwards uncaught
 * exceptions to Analytics. The constructor fills the static tracker, and every static log method
 * sends through it, so one instance must be built before any logging call (CCApplication.onCreate
 * builds it). Each send is echoed to the debug log with two flags: whether Analytics is not opted
 * out and whether the user setting allows it. The opt-out state comes from AppSettings and is
 * applied by checkStatisticsOptOut.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCAnalytics {
    /**
     * Fallback label text for events that have no more specific label.
     */
    public static final String NoLabel = "no label";

    /**
     * Category, action and label strings are grouped by the event category they are mostly sent
     * with, but log accepts any combination.
     */
    public static final String AppStartedCategory = "App Started";
    public static final String GridLabel = "View Grid";
    public static final String ListLabel = "View List";
    public static final String DemoVersionOpenedAction = "Demo Version";
    public static final String FullVersionOpenedAction = "Full Version";
    public static final String ReadBookAction = "Read Book";
    public static final String RandomBookAction = "Find Random Book";
    public static final String BookDetailsAction = "Book Details";
    public static final String DemoVersionInitLabel = "Demo Version Init";
    public static final String FullVersionInitLabel = "Full Version Init";
    public static final String TurnedOnStatisticsLabel = "Statistics Enabled";
    public static final String TurnedOffStatisticsLabel = "Statistics Disabled";

    public static final String ConnectionCategory = "Connection";
    public static final String ContentServerAction = "Connect Content Server";
    public static final String CloudAction = "Connect Cloud";
    public static final String WirelessDeviceAction = "Connect Wireless Device";
    public static final String WirelessDeviceAutoAction = "Connect Wireless Device Auto";
    public static final String WirelessDeviceAutoLabel = "WD Auto";
    public static final String ContentServerLabel = "CS Connect";
    public static final String WirelessDeviceSyncLabel = "WD Sync";
    public static final String WirelessDeviceNoSyncLabel = "WD No Sync";

    public static final String OpenedLibraryCategory = "Opened Library";
    public static final String ReadBookCloudLabel = "Read From Cloud Details";
    public static final String ReadBookCSLabel = "Read From CS Details";
    public static final String ReadBookFromWidgetLabel = "Read From Widget";
    public static final String ReadBookLabel = "Read From Main Details";
    public static final String ReadBookLongPress = "Read Long Press";
    public static final String DetailsTypeCloudLabel = "Book Details Cloud";
    public static final String DetailsTypeCSLabel = "Book Details CS";
    public static final String DetailsTypeMainLabel = "Book Details Main";

    public static final String GroupedOnCategory = "Grouped On";
    public static final String GroupTappedInDetailsAction = "In Details";
    public static final String GroupTappedInDrawerAction = "In Drawer";
    public static final String GroupCustomLabel = "Custom Column";

    public static final String SearchAction = "Search";
    public static final String SimpleSearchLabel = "Simple Search";
    public static final String SearchLabel = "Complex Search";

    public static final String SortAction = "Sort";

    public static final String StatisticsAction = "Statistics Action";
    public static final String AppLanguageAction = "App Language";

    public static final String HasCloudCompositePluginLabel = "Composite Plugin Data Exists";
    public static final String NoCloudCompositePluginLabel = "Composite Plugin Data Missing";
    public static final String UsesCloudCompositePluginAction = "Cloud Composite Plugin";

    public static final String ViewTypeAction = "View Type";

    public static final String StringValueCategory = "String Value";
    public static final String DatabaseInitializedAction = "Database Initialized";

    public static final String SAFStorageChosenCategory = "SAF Storage Selected";
    public static final String SAFAPILevelPrefixAction = "SAF_API:";

    /**
     * Static so the static log methods can reach it; each constructor call replaces it with a new
     * tracker, and it stays null until the first construction.
     */
    private static Tracker tracker;

    /**
     * Builds the tracker from the XML config, wraps the current default uncaught-exception
     * handler, and finally applies the user's opt-out choice.
     */
    public CCAnalytics(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
        tracker.enableAutoActivityTracking(true);
        GoogleAnalytics.getInstance(context).setDryRun(false);  // send analytics data
        // The previous default handler is passed in so the reporter can chain to it after
        // recording the crash.
        ExceptionReporter exceptionReporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), context);

        // Custom parser writes the throwable to the app log and returns a description of thread
        // name, timestamp and full stack trace, e.g. "{main} 2000-01-01 12:00:00.000" followed by
        // the trace.
        exceptionReporter.setExceptionParser(new StandardExceptionParser(context, null) {
            @Override
            public String getDescription(String thread, Throwable e) {
                Data.l(thread, e);
                String s = "{" + thread + "} " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS\n").format(new Date()) + Log.getStackTraceString(e);
                return s;
            }
        });

        // Must follow the parser setup so crashes use the custom description.
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
        // Runs last so the new tracker respects the current setting; CCApplication.getAppContext
        // must already work here.
        checkStatisticsOptOut(context);
    }

    /**
     * Call again whenever the statistics setting changes; it sets opt-out to the inverse of the
     * stored allow flag.
     */
    public static void checkStatisticsOptOut(Context context) {
        GoogleAnalytics.getInstance(context).setAppOptOut(!allowAnalytics());
    }

    /**
     * Sends nothing when numBooks is zero or negative; otherwise the exact count is the event
     * value and a size bucket is the label.
     */
    public static void logOpenLibrary(String action, long numBooks) {
        if(numBooks > 0) {
            String which = null;
            // Sixteen ascending bounds; each bucket runs from the previous bound plus one up to
            // the current bound.
            int[] intervals = {0, 20, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 15000, 20000, 30000, 50000, 100000, 100000000};

            // Finds the first bound not below numBooks, e.g. 300 stops at 500 and yields "000251 -
            // 500"; the lower bound is zero-padded to six digits. Counts above 100000000 match no
            // bound and leave the label null.
            for(int i1=1; i1<16; i1++) {
                if(numBooks <= intervals[i1]) {
                    which = Data.formatString("%06d - %d", intervals[i1-1]+1, intervals[i1]);
                    break;
                }
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(OpenedLibraryCategory)
                    .setAction(action)
                    .setLabel(which)
                    .setValue(numBooks)
                    .build());

            Data.l("Analytics: (%b:%b) cat=%s, act=%s, lab=%s, v=%d",
                    !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(),
                    allowAnalytics(), OpenedLibraryCategory, action, which, numBooks);
        }
    }

    /**
     * Sends a free-form string as the label under the fixed String Value category, with no numeric
     * value.
     */
    public static void logStringValue(String action, String value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(StringValueCategory)
                .setAction(action)
                .setLabel(value)
                .build());

        Data.l("Analytics: (%b:%b) cat=%s, act=%s, lab=%s",
                !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(),
                allowAnalytics(), StringValueCategory, action, value);
    }

    /**
     * Generic event send; category, action and label are passed through unchanged.
     */
    public static void log(String category, String action, String which) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(which)
                .build());

        Data.l("Analytics: (%b:%b) cat=%s, act=%s, lab=%s",
                !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(),
                allowAnalytics(), category, action, which);
    }

    /**
     * Reads the user's statistics setting through the application context, so it needs
     * CCApplication to have started.
     */
    private static boolean allowAnalytics() {
        return AppSettings.getAllowAnalytics(CCApplication.getAppContext());
    }
}
