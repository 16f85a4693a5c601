// Stand-in for the Audience Network SDK (an ad service that is not served): only what the app calls.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a plain solid placeholder in place of the ad's media. */
    public void setNativeAd(NativeAd nativeAd) {
        setBackgroundColor(Color.rgb(96, 125, 139));
    }
}
