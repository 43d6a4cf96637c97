/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which no registry here
 * serves. No ad is ever served, so no callback is ever made.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
