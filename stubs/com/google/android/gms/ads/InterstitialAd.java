/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), which no registry
 * here serves. No ad is ever served: a load never completes and there is nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
