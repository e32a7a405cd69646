/* Stand-in for the AdMob ad service's view: a plain, empty view; requesting an ad does nothing. */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestFreshAd() {
    }
}
