/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt here: it only
 * lets the app's own ad code run, as if every ad loaded and the user watched it to the end.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** The banner's view: a loaded banner is a plain solid placeholder. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(255, 193, 7));
    }
}
