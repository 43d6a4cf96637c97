/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry here
 * serves. No ad is ever served.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
