// Stand-in for the Yandex mobile ads banner size: the ad service is not served here.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {

    final int widthDp;
    final int heightDp;

    BannerAdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static BannerAdSize inlineSize(Context context, int widthDp, int maxHeightDp) {
        return new BannerAdSize(widthDp, maxHeightDp);
    }
}
