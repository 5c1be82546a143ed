// Stand-in for the Play Licensing library (LVL) LicenseCheckerCallback, not the real library.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
