// Stand-in for Google Mobile Ads (AdListener), not the real library: no ad events ever arrive.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
