/*
 * Holds an install's identity and version for the Firebase store. The constructor reuses the UUID
 * saved in the app's prefs and makes a random one when none is saved. Version name and code come
 * from the package manager. The paid flag and last version start unset and are filled in through
 * their setters.
 */
package com.torbeto.cclibrary.FirebaseStore;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.torbeto.cclibrary.Data;


public class DeviceInfo {
    private String UUID;
    private String versionName;
    private Integer versionCode;
    private boolean paidApp;
    private String lastVersion;

    public DeviceInfo(Context context) {
        UUID = context.getSharedPreferences("CALIBRE_COMPANION_PREFS", Context.MODE_PRIVATE).getString("USER_UUID", "");
        // An empty saved value counts as having no UUID.
        if (UUID.equals(""))
            UUID = java.util.UUID.randomUUID().toString();
        // If the package lookup fails, the error is logged and versionName and versionCode stay
        // null.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Throwable e) {
            Data.l("DeviceInfo", e);
        }
    }

    public String getUUID() { return UUID; }
    public String getVersionName() { return versionName; }
    public Integer getVersionCode() { return versionCode; }
    public boolean isPaidApp() { return paidApp; }
    public void setPaidApp(boolean paidApp) { this.paidApp = paidApp; }
    public String getLastVersion() { return lastVersion; }
    public void setLastVersion(String lastVersion) { this.lastVersion = lastVersion; }
}
