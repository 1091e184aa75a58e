// Stand-in for Google Mobile Ads' banner size (an ad service, not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /**
     * The width is ignored, unlike the real method.
     */
    public static AdSize getCurrentOrientationBannerAdSizeWithWidth(Context context, int width) {
        return new AdSize();
    }
}
