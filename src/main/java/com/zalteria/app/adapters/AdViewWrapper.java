/*
 * Puts an inline banner into an ad row and loads it once the row's container has a real width. The
 * constructor creates the banner, attaches it to the container and registers the event listener.
 * It then waits on layout passes, and the first pass with a nonzero width sets the banner size in
 * dp and starts the request. The listener hides the loading indicator on success or failure and
 * reports clicks to Analytics.
 */
package com.zalteria.app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.onlinenotifier.R;
import com.zalteria.app.Analytics;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class AdViewWrapper {
    final Activity activity;
    final View loading;
    final BannerAdView adView;

    /**
     * Shared listener; on load it also destroys the banner if the hosting activity was destroyed
     * while the request was in flight.
     */
    final BannerAdEventListener adListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            loading.setVisibility(View.GONE);
            if (activity.isDestroyed()) {
                adView.destroy();
            }
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            System.out.println(adRequestError);
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onAdClicked() {
            Analytics.trackAdGo();
        }

        @Override
        public void onLeftApplication() {

        }

        @Override
        public void onReturnedToApplication() {

        }

        @Override
        public void onImpression(ImpressionData impressionData) {

        }
    };

    public AdViewWrapper(View root) {
        // The row's context must be an Activity, or this cast throws.
        activity = (Activity) root.getContext();
        loading = root.findViewById(R.id.loading);
        FrameLayout container = root.findViewById(R.id.ad_container);
        adView = new BannerAdView(activity);
        adView.setAdUnitId(activity.getString(R.string.ya_banner_ad_unit_mediation));
        container.addView(adView);
        adView.setBannerAdEventListener(adListener);
        final float density = activity.getResources().getDisplayMetrics().density;
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Converts pixels to dp, e.g. 1080 px at density 3.0 gives 360.
                int widthDp = Math.round(container.getWidth() / density);
                // Before the first measure the width is 0, so the listener stays registered and
                // waits for a later layout pass.
                if (widthDp == 0) {
                    return;
                }
                // Unregistering before the request means the ad is requested only once, even
                // though layout passes repeat.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adView.setAdSize(BannerAdSize.inlineSize(activity, widthDp, 100));
                AdRequest.Builder adRequest = new AdRequest.Builder();
                adView.loadAd(adRequest.build());
            }
        });

    }
}
