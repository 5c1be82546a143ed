// Stand-in for Google Mobile Ads (LoadAdError), not the real library.
package com.google.android.gms.ads;

public class LoadAdError {}
