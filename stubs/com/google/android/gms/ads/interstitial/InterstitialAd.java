// Stand-in for Google Mobile Ads (InterstitialAd), not the real library: never loads or shows an ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {}

    public void show(Activity activity) {}
}
