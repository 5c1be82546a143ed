/*
 * Static helpers shared across the app, most of which read their choices from AppSettings. The l
 * overloads send every debug message to a queued log file through LogFileControl, and they echo a
 * message to logcat only when its kind is switched on or showAllMessages is set. writeLog and
 * writeExceptionToLog queue to a chosen log with no filtering. Other helpers schedule daily
 * alarms, apply the chosen locale, theme, orientation and dialog styles, and compare a hashed
 * device fingerprint with a stored one. Further helpers detect Wi-Fi or hotspot use, and clean or
 * format strings for file names and ratings.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LogFileControl.WhichLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Data {
    
         public static final String LOG_TAG = "CalibreAndroid";
         
         // Minimum calibre version for sync.
         public static final int MIN_MAJOR_CALIBRE_VERSION_FOR_SYNC = 1;
         public static final int MIN_MINOR_CALIBRE_VERSION_FOR_SYNC = 29; 

         public static final String PRIVACY_POLICY_URL = "http://help-site.example/privacy_policy";   
         public static final String PRIVACY_POLICY_URL_LINK = "https://app-site.example/privacy-policy/";


        /**
         * Static flag that defaults to false. When true, every l call echoes to logcat whatever
         * the message kind.
         */
        public static boolean showAllMessages;

        public static final String BOOK_ID = "com.torbeto.cclibrary.bookId";
        public static final String BOOK_UUID = "com.torbeto.cclibrary.bookUuid";
        public static final String BOOK_PRIMARY_KEY = "com.torbeto.cclibrary.bookPrimaryKey";

        public static final String BOOK_LIST_POSITION = "com.torbeto.cclibrary.bookListPosition";
        public static final String BOOK_CLICKED_CATEGORY = "com.torbeto.cclibrary.clickedCategory";
        public static final String BOOK_CLICKED_CATEGORY_FL = "com.torbeto.cclibrary.clickedCategoryFL";
        public static final String BOOK_CLICKED_CATEGORY_VALUE = "com.torbeto.cclibrary.clickedCategoryValue";
        public static final String BOOK_SOMETHING_CHANGED_BEFORE = "com.torbeto.cclibrary.somethingChangedBefore";

        public static final String CONTENT_SERVER_URL = "com.torbeto.cclibrary.csUrl";

        public static final String CS_LAST_POSITION = "com.torbeto.cclibrary.csLastPosition";

        public static final String FORMATS_LIST = "__formats__";

        public static final String SET_GROUP_ON_STARTUP_CHANGED = "com.torbeto.cclibrary.setGroupOnStartup";

        public static final int MAX_BOOKS_IN_READ_BY_APP_LIST = 50;

        public static final double PORTRAIT_ASPECT_RATIO = 0.65;

        // message types to be passed to the UI to allow it to handle them appropriately
        public static final int CALIBRE_MESSAGE_PASSWORD_ERROR = 1;
        public static final int CALIBRE_MESSAGE_UPDATE_NEEDED = 2;
        public static final int CALIBRE_MESSAGE_SHOW_TOAST = 3;

        public static final int MAX_PATH_LEN = 210;

    // Message kinds. Individual calls to write messages specify a message kind.
    // Every message goes to the debug log file, but it is also written to logcat only
    // if its kind is turned on below or showAllMessages is set.
    
    public static final int DEBUG_GENERAL = 0;
    public static final int DEBUG_LAYOUT_PROCESS = 1;
    public static final int DEBUG_ACTIVITY_SEQUENCE = 2;
    public static final int DEBUG_DISPLAY_SEQUENCE = 3;
    public static final int DEBUG_COMMAND_BOOK_RECEPTION = 4;
    public static final int DEBUG_COMMAND_SEND_METADATA = 5;
    public static final int DEBUG_COMMAND_FLOW = 6;
    public static final int DEBUG_COMMAND_GENERAL = 7;
    public static final int DEBUG_OPDS_DATA_MANAGER = 8;
    public static final int DEBUG_OPDS_GENERAL = 9;
    public static final int DEBUG_NETWORKING = 10;
    public static final int DEBUG_DATABASE = 11;
    public static final int DEBUG_FILE_MANAGER = 12;
    public static final int DEBUG_BOOK_DETAILS = 13;
    public static final int DEBUG_OTHER = 14;
    private static final int DEBUG_LAST = DEBUG_OTHER;
    /**
     * Indexed by the DEBUG_* kind constants, so its size is DEBUG_LAST+1 = 15. A new kind needs
     * DEBUG_LAST moved to it, or l will index past the end.
     */
    private static boolean[] writeMessageKindToLog = new boolean[DEBUG_LAST+1];
    static {
                writeMessageKindToLog[DEBUG_GENERAL] = true;
                writeMessageKindToLog[DEBUG_LAYOUT_PROCESS] = false;
                writeMessageKindToLog[DEBUG_ACTIVITY_SEQUENCE] = false;
                writeMessageKindToLog[DEBUG_DISPLAY_SEQUENCE] = false;
                writeMessageKindToLog[DEBUG_COMMAND_BOOK_RECEPTION] = false;
                writeMessageKindToLog[DEBUG_COMMAND_SEND_METADATA] = false;
                writeMessageKindToLog[DEBUG_COMMAND_FLOW] = false;
                writeMessageKindToLog[DEBUG_COMMAND_GENERAL] = false;
                writeMessageKindToLog[DEBUG_OPDS_DATA_MANAGER] = false;
                writeMessageKindToLog[DEBUG_OPDS_GENERAL] = false;
                writeMessageKindToLog[DEBUG_NETWORKING] = false;
                writeMessageKindToLog[DEBUG_DATABASE] = false;
                writeMessageKindToLog[DEBUG_FILE_MANAGER] = false;
                writeMessageKindToLog[DEBUG_BOOK_DETAILS] = false;
                writeMessageKindToLog[DEBUG_OTHER] = false;
    }

    /**
     * Builds the next moment whose clock reads hour:minute, with seconds and milliseconds zeroed.
     * For example, at 14:30 a request for 0:01 is already past today, so the result is 00:01
     * tomorrow. A time exactly equal to now also rolls over, because the test is <= 0. requestor
     * only labels the log line.
     */
    private static Calendar getAlarmTime(int hour, int minute, String requestor) {
        // Next occurrence of hour:minute, today if still ahead, otherwise tomorrow.
        Calendar now = Calendar.getInstance();
        Calendar newAlarmTime = (Calendar)now.clone();
        // Separate copy that is used only to format the chosen time for the log.
        Calendar cl = Calendar.getInstance();

        newAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
        newAlarmTime.set(Calendar.MINUTE, minute);
        newAlarmTime.set(Calendar.SECOND, 0);
        newAlarmTime.set(Calendar.MILLISECOND, 0);
        if (newAlarmTime.compareTo(now) <= 0)
            newAlarmTime.add(Calendar.DATE, 1);
        
        cl.setTimeInMillis(newAlarmTime.getTimeInMillis());
        
        Data.l(DEBUG_GENERAL, "%s: Setting time to %d, %d (%s)", requestor, hour, minute, 
        		new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cl.getTime()));
        return newAlarmTime;
    }

    public static boolean isLollipopOrHigher() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

    public static boolean isNougatOrHigher() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
	}

    /**
     * When auto-connect is enabled, this registers a wake-up alarm that repeats daily at the
     * configured time. When it is disabled, it cancels the alarm. Any failure is logged and
     * swallowed, so callers never see an exception.
     */
    public static void setOnConnectAlarm(Context context){
        // Schedule the connection alarm to fire once a day.
        try {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);


            Intent ActIntent = new Intent(context, ConnectionAlarmReceiver.class);
            // The same PendingIntent (same receiver, request code 0) is built on both paths, so
            // cancel matches the alarm an earlier call registered, and setRepeating replaces it
            // rather than adding a second one.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, ActIntent, 0);
            if (AppSettings.getAutoConnectEnabled(context)) {
                Calendar alarmTime = getAlarmTime(AppSettings.getAutoConnectTimeHour(context), 
                        AppSettings.getAutoConnectTimeMinute(context), "ConnectionAlarmReceiver");
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, 
                        alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmSender);
            }
            else {
                Data.l(DEBUG_NETWORKING, "ConnectionAlarmReceiver clearing alarm");
                alarmMgr.cancel(mAlarmSender);
            }
        }
        catch (Throwable e) {
            Data.l("exception setting/clearing timer", e);
        }
    }

    /**
     * Registers a daily wake-up alarm for DeleteNewsAlarmReceiver at 00:01. Calling it again
     * replaces the earlier alarm because the PendingIntent matches. Failures are logged and
     * swallowed.
     */
    public static void setDeleteNewsAlarm(Context context){
        try {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);


            Intent ActIntent = new Intent(context, DeleteNewsAlarmReceiver.class);
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, ActIntent, 0);
            
            Calendar alarmTime = getAlarmTime(0, 1, "DeleteNewsAlarmReceiver");
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), 
                    AlarmManager.INTERVAL_DAY, mAlarmSender);
        }
        catch (Throwable e) {
            Data.l("exception setting/clearing timer", e);
        }
    }

    /**
     * Returns the MD5 digest of s as a string with each byte appended in hex. If the platform
     * lacks MD5, the input comes back unchanged, so storeDeviceInfo and checkDeviceInfo still
     * compare like with like.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException ignored) {
        }
        return s;
    }

    /**
     * Joins four Build fields with colons. Any null field is replaced by its own name, so the
     * string always has four parts.
     */
    private static String getDeviceInfoString() {
        return String.format("%s:%s:%s:%s", checkForNull(Build.PRODUCT, "PRODUCT"),
                                            checkForNull(Build.MANUFACTURER, "MANUFACTURER"), 
                                            checkForNull(Build.MODEL, "MODEL"), 
                                            checkForNull(Build.SERIAL, "SERIAL"));
    }

    /**
     * Saves the hashed fingerprint that checkDeviceInfo later compares against.
     */
    public static void storeDeviceInfo() { 
        AppSettings.setDeviceIdInfo(CCApplication.getAppContext(), md5(getDeviceInfoString()) );
    }
    
    /**
     * True only when the current hashed fingerprint equals the stored one. It returns false if
     * nothing was stored or if any step throws.
     */
    public static boolean checkDeviceInfo() {
        try {
            String info = AppSettings.getDeviceIdInfo(CCApplication.getAppContext());
            return (md5(getDeviceInfoString()).equals(info));
        }
        catch (Throwable e) {}
        
        return false;
    }
    
    /**
     * Returns the installed package's versionCode, or -1 when the package lookup fails.
     */
    public static int getVersionNumber(Context context) {
        try {
            PackageInfo managerInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return managerInfo.versionCode; 
        }
        catch (PackageManager.NameNotFoundException e) {
            Data.l("Error retrieving package info", e);
        }
        return -1; 
    }

    /**
     * True for the grouping keys named by the four internal-key string resources or the literal
     * "userCollections". key must not be null, because equals is called on it.
     */
    public static boolean isGroupNeverFirstLetter(Context context, String key) {
        return key.equals(context.getString(R.string.internalKeyIsRead))
                || key.equals(context.getString(R.string.internalKeyRating))
                || key.equals(context.getString(R.string.internalKeyFormats))
                || key.equals(context.getString(R.string.internalKeyTitle))
                || key.equals("userCollections");
    }

    private static String checkForNull(String s, String ifNull) {
        if (s == null)
            s = ifNull;
        return s;
    }

    /**
     * Every message reaches the debug log file. Logcat gets it only when the kind is enabled or
     * showAllMessages is set. A kind outside 0..14 throws after the file write.
     */
    public static void l(int requiredMessageKind, Object object) {
    	String message = object.toString();
    	logMessageToFile(message);
        if (showAllMessages || writeMessageKindToLog[requiredMessageKind])
            Log.d(LOG_TAG, object.toString());
    }

    /**
     * Used for exceptions. It always writes to both the file and logcat, with no kind check.
     */
    public static void l(Object object, Throwable throwable) {
        logExceptionToFile(object.toString(), throwable);
        Log.d(LOG_TAG, object.toString(), throwable);
    }

    /**
     * The message is formatted once through formatString, so a bad format string logs the raw
     * format rather than throwing.
     */
    public static void l(int requiredMessageKind, String format, Object ...params) {
    	String message = formatString(format, params);
    	logMessageToFile(message);
        if (showAllMessages || writeMessageKindToLog[requiredMessageKind])
            Log.d(LOG_TAG, message);
    }

    /**
     * Java picks this fixed-arity overload before the varargs one, so l(kind, "msg", e) logs e
     * with its stack trace instead of treating it as a format argument.
     */
    public static void l(int requiredMessageKind, String message, Throwable throwable) {
        logExceptionToFile(message, throwable);
        if (showAllMessages || writeMessageKindToLog[requiredMessageKind])
            Log.d(LOG_TAG, message, throwable);
    }

    public static boolean isKindleDevice() { 
        return (Build.MANUFACTURER.equalsIgnoreCase("amazon")); 
    }

    /**
     * Reads the preferred language code from settings. The first two characters are the language,
     * and when the code is longer than two characters, characters 3-4 are the country; for
     * example, "pt_BR" gives "pt" and "BR". A null code, or one too short for those substrings,
     * throws and makes both parts the system placeholder. The resource configuration is changed
     * only when it differs from the wanted locale.
     */
    public static void checkLanguage(Context context) {
        Resources myResources;
        Configuration config;
        DisplayMetrics dm;
        String desiredLanguage, desiredCountry;
        desiredCountry = null;

        try {
            String language = AppSettings.getCcLanguage(context);
            desiredLanguage = language.substring(0, 2);
            if (language.length() > 2) {
                // Assumes a separator at index 2 and a two-letter country right after it. A code
                // such as "pt_B" throws here and falls into the catch.
                desiredCountry = language.substring(3, 5);
            }
        }
        catch (Throwable e) {
            // Setting both parts to the placeholder sends control down the "follow the system
            // locale" branch below.
            desiredLanguage = context.getString(R.string.systemSettingsPlaceHolder);
            desiredCountry = desiredLanguage;
        }
        myResources = context.getResources();
        config = myResources.getConfiguration();
        dm = myResources.getDisplayMetrics();
        String currentLanguage = config.locale.getLanguage();
        String currentCountry = config.locale.getCountry();
        String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        String systemCountry = Resources.getSystem().getConfiguration().locale.getCountry();

        Data.l(DEBUG_ACTIVITY_SEQUENCE, "locale setup: desired=%s:%s, system=%s:%s, current=%s:%s", 
                desiredLanguage, desiredCountry, systemLanguage, systemCountry, currentLanguage, currentCountry);


        // With the placeholder, only the language is compared with the system locale. The country
        // is ignored, so a country-only difference leaves the configuration unchanged.
        if (desiredLanguage.equals(context.getString(R.string.systemSettingsPlaceHolder))) {
            if (! systemLanguage.equals(currentLanguage)) {
                config.locale = new Locale(systemLanguage, systemCountry);
                myResources.updateConfiguration(config, dm);
            }
        }
        else {
            // desiredCountry is null for two-letter codes, so the country test is always unequal
            // then. The locale is therefore rebuilt whenever a two-letter code is in effect, even
            // if the current locale already has that language.
            if ((! currentLanguage.equals(desiredLanguage)) || (! currentCountry.equals(desiredCountry))) {
                if (desiredCountry != null) {
                    config.locale = new Locale(desiredLanguage, desiredCountry);
                }
                else {
                    config.locale = new Locale(desiredLanguage);
                }
                myResources.updateConfiguration(config, dm);
            }
        }
        // Refresh the group drawer labels stored in AppSettings for the current language.
        try {
            // Labels come from string resources, which now resolve in the locale just applied.
            // Failures here are swallowed so they cannot break the language switch.
            updateGroupingDrawerLabels(context);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Rewrites the stored drawer map so its labels use the current language's strings. The
     * standard entries take their titles from resource arrays, four keys get special labels, and
     * the map is saved back. Keys in the stored map that appear in neither step keep their old
     * label.
     */
    private static void updateGroupingDrawerLabels(Context context) {
        // These are the titles presented in the drawer. Both are in the order of the drawer. They have to be kept
        // in sync.
        String[] titles = context.getResources().getStringArray(R.array.groupDrawerTitles);
        // Paired with titles by index. If this array is shorter, the loop below throws, and
        // checkLanguage swallows the exception.
        String[] internalKeys = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);

        // This is the contents of the drawer.
        LinkedHashMap<String, String> names = AppSettings.getAllGroupInfo(context);

        // Make sure all the standard names are updated.
        for (int i=0; i<titles.length; i++) {
            String title = titles[i];
            String internal = internalKeys[i];
            names.put(internal, title);
        }
        
        // These keys use labels other than the drawer titles.
        for (String name : names.keySet()) {
            String newName;
            
            switch (name) {
                case "formats":
                    newName = context.getString(R.string.formatPlural);
                    names.put(name, newName);
                    break;
                case "date":
                    newName = context.getString(R.string.dateCalibre);
                    names.put(name, newName);
                    break;
                case "pubdate":
                    newName = context.getString(R.string.publicationDate);
                    names.put(name, newName);
                    break;
                case "languages":
                    newName = context.getString(R.string.languagePlural);
                    names.put(name, newName);
                    break;
            }
        }
        AppSettings.setAllGroupInfo(context, names);
        
        // Writes back the value just read, so the stored sort list goes through the setter again
        // after the group labels change.
        AppSettings.setSortsToShowInMenu(context, AppSettings.getSortsToShowInMenu(context));
    }

    /**
     * Maps the stored preference to a requested orientation. A value matching none of the three
     * resources leaves the activity's current request unchanged.
     */
    public static void checkOrientationLock(Activity activity) {
        String lock = AppSettings.getOrientationLock(activity);
        if (lock.equals(activity.getString(R.string.pref_orientationValueSensor))) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } 
        else if (lock.equals(activity.getString(R.string.pref_orientationValuePortrait))) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (lock.equals(activity.getString(R.string.pref_orientationValueLandscape))) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * E-ink correction takes precedence over night view, and the default style is used when
     * neither is set. getLinkColor and getProgressDialog use the same order.
     */
    public static AlertDialog.Builder getBuilder(Context context) {
        if (Data.applyEinkCorrections(context)) {
                return (new AlertDialog.Builder(context, R.style.eInkDialogStyle));
        }
        else if (AppSettings.getNightViewSelected(context)) {
            return (new AlertDialog.Builder(context, R.style.normalDialogNightStyle));
        }
        else {
            return (new AlertDialog.Builder(context, R.style.normalDialogStyle));
        }
    }

    public static int getLinkColor(Context context) {
        // A fixed opaque dark grey is used for e-ink instead of a themed colour.
        if (Data.applyEinkCorrections(context))
            return 0xff303030;
        else if (AppSettings.getNightViewSelected(context)) 
            return context.getResources().getColor(R.color.link_light_blue);
        else
            return context.getResources().getColor(R.color.link_dark_blue);
    }

    /**
     * Only night view is checked here. E-ink mode gets plain black text like the default.
     */
    public static void setCheckboxTextColor(Context context, CompoundButton bx) {
        if (AppSettings.getNightViewSelected(context)) {
            bx.setTextColor(context.getResources().getColor(R.color.nightViewTextColor));
        }
        else {
            bx.setTextColor(Color.BLACK);
        }
    }

    public static ProgressDialog getProgressDialog(Context context, int stringResource) {
        return (getProgressDialog(context, context.getString(stringResource)));
    }

    /**
     * Only the e-ink branch uses the string, setting it as a title forced to black across its full
     * length. The other two branches return dialogs with no title or message set.
     */
    public static ProgressDialog getProgressDialog(Context context, String string) {
        if (Data.applyEinkCorrections(context)) {
            ProgressDialog pg =  new ProgressDialog(context, R.style.eInkDialogStyle);
            Spannable spannableString = new SpannableString(string);
            ForegroundColorSpan wordSpan = new ForegroundColorSpan(Color.BLACK);
            spannableString.setSpan(wordSpan, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pg.setTitle(spannableString);
            return pg;
        }
        else if (AppSettings.getNightViewSelected(context))
            return (new ProgressDialog(context, R.style.normalDialogNightStyle));
        else
            return (new ProgressDialog(context));
    }

    public static boolean applyEinkCorrections(Context context) {
        return (AppSettings.getAttemptEinkCorrections(context));
    }

    /**
     * setTheme must run before the activity inflates its views, or the theme will not apply. Only
     * the e-ink call is guarded, and a failure there is logged and leaves the current theme in
     * place.
     */
    public static void checkEinkTheme(Activity activity) {
            if (applyEinkCorrections(activity)) {
                try {
                    activity.setTheme(R.style.eInkThemeDrawer);
                }
                catch (Throwable e) {
                    Data.l("Exception setting eink theme",e);
                }
            }
            else if (AppSettings.getNightViewSelected(activity))
                activity.setTheme(R.style.AppThemeNightDrawer);
            else 
                activity.setTheme(R.style.AppThemeDrawer);
    }

    /**
     * Replacements for letters that NFKD does not split into a base letter plus a combining mark,
     * so stripping the marks alone would leave them unchanged. Each key is used as a regular
     * expression, and these keys are single characters with no regex meaning.
     */
    private final static ArrayMap<String, String> NONDIACRITICS = new ArrayMap<>();
    static
    {
        NONDIACRITICS.put("\u0141", "l");
        NONDIACRITICS.put("\u0142", "l");
        NONDIACRITICS.put("\u00df", "ss");
        NONDIACRITICS.put("\u00e6", "ae");
        NONDIACRITICS.put("\u00c6", "AE");
        NONDIACRITICS.put("\u00f8", "o");
        NONDIACRITICS.put("\u00a9", "c");
        NONDIACRITICS.put("\u00d0", "d");
        NONDIACRITICS.put("\u00f0", "d");
        NONDIACRITICS.put("\u0110", "d");
        NONDIACRITICS.put("\u0111", "d");
        NONDIACRITICS.put("\u0189", "d");
        NONDIACRITICS.put("\u0256", "d");
        NONDIACRITICS.put("\u00de", "th");
        NONDIACRITICS.put("\u00fe", "th");
    }
    
    /**
     * When the setting is on, decomposes with NFKD, deletes combining marks, then applies the
     * NONDIACRITICS replacements. For example, "é" becomes "e" followed by U+0301, and removing
     * the mark leaves "e". NFKD also expands compatibility forms such as ligatures. On any error
     * the input is returned as it was at that point, after logging.
     */
    public static String removeAccentsIfNeeded(String in) {
        if (AppSettings.getRemoveAccentsInFileNames(CCApplication.getAppContext())) {
            try {
                in = Normalizer.normalize(in, Normalizer.Form.NFKD);
                in = in.replaceAll("[\\p{InCombiningDiacriticalMarks}]+", "");
                for (Map.Entry<String, String> s : NONDIACRITICS.entrySet()) {
                    in = in.replaceAll(s.getKey(), s.getValue());
                }
            }
            catch (Throwable e) {
                Data.l("removeAccentsIfNeeded",e);
            }
        }
        return in;
    }

    /**
     * Passes -1, which as an ARGB int is 0xFFFFFFFF, opaque white, as the enabled colour.
     */
    public static void setActionBarItemEnabledOrDisabled(MenuItem item, boolean becomeEnabled) {
        setMenuItemEnabledOrDisabled(item, becomeEnabled, -1);
    }
    
    public static void setMenuItemEnabledOrDisabled(MenuItem item, boolean becomeEnabled) {
        setMenuItemEnabledOrDisabled(item, becomeEnabled, Color.BLACK);
    }
        
    /**
     * Recolours the whole title: grey when disabled, white in night view, otherwise enabledColor.
     * The title is replaced with a spanned copy each call.
     */
    private static void setMenuItemEnabledOrDisabled(MenuItem item, boolean becomeEnabled, int enabledColor) {
        item.setEnabled(becomeEnabled);
        SpannableString spanString = new SpannableString(item.getTitle());
        if (! becomeEnabled) {
            spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0,     spanString.length(), 0);
        }
        else {
            if (AppSettings.getNightViewSelected(CCApplication.getAppContext()))
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0,     spanString.length(), 0);
            else
                spanString.setSpan(new ForegroundColorSpan(enabledColor), 0,     spanString.length(), 0);
        }

        item.setTitle(spanString);
    }
    
    /**
     * True when the active network is Wi-Fi, or else when the device reports itself as a Wi-Fi
     * access point. With no active network at all it returns false at once, without the
     * access-point check.
     */
    public static boolean isWiFiConnected() {
        boolean connectionISUp = false;
          ConnectivityManager connectivityManager = (ConnectivityManager) CCApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
          
          if (networkInfo == null) {
            Data.l(DEBUG_NETWORKING, "WDConnection: networkInfo is null");
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionISUp = true;
        }
        else {
            Data.l(DEBUG_NETWORKING, "WDConnection: network is not wifi");
        }

        if (!connectionISUp) {
            // The device may itself be acting as a Wi-Fi access point.
            WifiManager wifiManager = (WifiManager) CCApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
            // getDeclaredMethods looks only at the runtime class itself, not its superclasses. If
            // no isWifiApEnabled is declared there, the result stays false.
            Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
            for (Method method: wmMethods){
                if(method.getName().equals("isWifiApEnabled")){
                    try {
                        connectionISUp = (Boolean)method.invoke(wifiManager);
                        Data.l(DEBUG_NETWORKING, "WDConnection: network is access point");
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                        Data.l("isWiFiConnected", e);
                    }
                 }
            }       
        } 
        Data.l(DEBUG_NETWORKING, "WDConnection: isWiFiConnected returns %b", connectionISUp);
        return( connectionISUp );   
     }

    /**
     * On an exception it logs through l(Object, Throwable), which does no formatting, so a bad
     * format cannot recurse. It then returns the unformatted template.
     */
    public static String formatString(String Sformat, Object...objects) {
        String output;
        try {
                output = String.format(Sformat, objects);
        }
        catch (Throwable e) {
                Data.l("Exception formatting string '"+Sformat+"'", e);
            output = Sformat;
        }
        return output;
    }
    
    /**
     * Builds one star per whole point, plus "½" when there is any fraction. For example, 3.5 gives
     * floor 3, so the result is "★★★½", and 3.2 also gains the half. The substring is taken before
     * formatString runs, so a rating below 0 or above 5 throws to the caller.
     */
    public static String formatRating(double rating) {
        boolean half = (Math.floor(rating) != rating);
        String stars = "★★★★★";
        return (formatString("%s%s", stars.substring(0,(int)Math.floor(rating)), (half ? "½" : "")));
    }

    /**
     * Returns the larger of the launcher's large icon size and the app_icon_size dimension in
     * pixels. The dimension is truncated by the int cast.
     */
    public static int getLauncherIconSize(Context context) {
        int maxSize = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                maxSize = manager.getLauncherLargeIconSize();
            }

            maxSize = Math.max((int)context.getResources().getDimension(android.R.dimen.app_icon_size), maxSize);
            
            return (maxSize);
    }
    
    // Start of methods to log message to a file.
    // writeLog messages are always written.
    
    private static void writeToLog(WhichLog whichLog, String message) {
    	// Every file write goes through the LogFileControl queue, so the l overloads and writeLog
    	// share one path per chosen log.
    	LogFileControl.addToQueue(whichLog, message, null);
    }
    
    public static void writeLog(WhichLog whichLog, String message) {
    	writeToLog(whichLog, message);
    }
    
    /**
     * Formats through formatString, so a bad format queues the raw template instead of throwing.
     */
    public static void writeLog(WhichLog whichLog, String format, Object ...params) {
    	writeToLog(whichLog, formatString(format, params));
    }
    
    public static void writeExceptionToLog(WhichLog whichLog,String message, Throwable e) {
    	LogFileControl.addToQueue(whichLog, message, e);
    }
    
    /**
     * Used by all l overloads, so debug messages always reach the file even when logcat filtering
     * hides them.
     */
    private static void logMessageToFile(String message) {
    	LogFileControl.addToQueue(WhichLog.DEBUG_LOG, message, null);
    }

    private static void logExceptionToFile(String message, Throwable e) {
    	LogFileControl.addToQueue(WhichLog.DEBUG_LOG, message, e);
    }

    /**
     * For a single String argument Java chooses this overload over the varargs one, so the text is
     * never passed through String.format and a literal % is safe.
     */
    public static void l(Object message) {
    	l(0, message);
    }
    
    /**
     * Logs as DEBUG_GENERAL (0), which is enabled by default, so these calls also reach logcat.
     */
    public static void l(String format, Object ...params) {
    	l(0, format, params);
    }
}
