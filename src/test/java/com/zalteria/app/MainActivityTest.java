/*
 * Starts the app in various backend states and checks the main list. It covers the title, watched
 * people with a platform icon for those online, and a first run that creates a session token and
 * shows the empty view. It also covers the retry view when the backend is down or refuses the
 * token, a failed refresh that keeps the loaded rows, and the banner row the adapter builds from
 * its ad marker.
 */
package com.zalteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.onlinenotifier.R;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.zalteria.app.adapters.VKUsersAdapter;
import com.zalteria.app.fragments.AddVKUserFragment;
import com.zalteria.app.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class MainActivityTest extends AppDriver {

    @Test
    public void startsWithMainFragmentUnderItsTitle() {
        start();
        waitForScreen(MainFragment.class);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void listsWatchedPeopleWithPlatformOfThoseOnline() throws Exception {
        watching("anna_k", "anna_s");
        start();
        waitForScreen(MainFragment.class);
        assertEquals(View.VISIBLE, row("Анна Кузнецова").findViewById(R.id.platform).getVisibility());
        // The person who is not online has the platform icon GONE.
        assertEquals(View.GONE, row("Анна Смирнова").findViewById(R.id.platform).getVisibility());
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void firstRunMakesSessionAndShowsEmptyViewWhoseButtonAndFabOpenAddScreen() {
        start();
        waitForScreen(MainFragment.class);
        waitFor("empty view", () -> view(R.id.empty).getVisibility() == View.VISIBLE);
        // The first load created and saved a token, though none was saved before start.
        assertTrue(Prefs.getToken() != null);
        click(R.id.start);
        waitForScreen(AddVKUserFragment.class);
        // Back returns to the list, so the floating button can be checked from the same screen.
        activity.onBackPressed();
        waitForScreen(MainFragment.class);
        click(R.id.fab);
        waitForScreen(AddVKUserFragment.class);
    }

    @Test
    public void unreachableBackendShowsRetryAndRetryLoads() throws Exception {
        watching("ivan_petrov");
        // Stopped before start, so the very first load fails.
        backend.stop();
        try {
            start();
            waitForScreen(MainFragment.class);
            waitFor("retry view", () -> view(R.id.retry).getVisibility() == View.VISIBLE);
        } finally {
            // Restarted before retry is pressed, so the retried load reaches it.
            backend.start();
        }
        click(R.id.retryButton);
        row("Иван Петров");
        // A successful load hides the retry view again.
        assertEquals(View.GONE, view(R.id.retry).getVisibility());
    }

    @Test
    public void failedRefreshKeepsTheListAndSaysSo() throws Exception {
        watching("ivan_petrov");
        start();
        MainFragment main = waitForScreen(MainFragment.class);
        row("Иван Петров");
        backend.stop();
        try {
            // Called directly, as a swipe to refresh would call it.
            main.onRefresh();
            waitFor("toast", () -> "Не удалось обновить список".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            backend.start();
        }
        // The rows loaded before the failure stay on screen.
        row("Иван Петров");
        assertEquals(View.GONE, view(R.id.retry).getVisibility());
    }

    @Test
    public void adMarkerBuildsABannerRowThatLoads() {
        start();
        waitForScreen(MainFragment.class);
        // A new adapter holding only the ad marker replaces the list's adapter, so the ad row is
        // checked apart from the backend's list.
        VKUsersAdapter adapter = new VKUsersAdapter(activity, null);
        adapter.setItems(Collections.singletonList(VKUsersAdapter.ITEM_AD));
        list().setAdapter(adapter);
        // The loading view goes once the banner has loaded.
        waitFor("ad loaded", () -> list().getChildCount() == 1
                && list().getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE);
        ViewGroup container = list().getChildAt(0).findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
    }

    @Test
    public void unknownTokenIsRefusedAndShowsRetry() {
        // A token the backend never issued.
        Prefs.setToken("unknown");
        start();
        waitForScreen(MainFragment.class);
        waitFor("retry view", () -> view(R.id.retry).getVisibility() == View.VISIBLE);
    }
}
