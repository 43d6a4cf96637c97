/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which no registry here
 * serves. No ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
