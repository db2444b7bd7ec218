/*
 * Each test first sets the default time zone to UTC and gets the shared backend; it may seed a
 * session with watching, and start then builds MainActivity. The helpers treat the nav host's
 * primary navigation fragment as the current screen and act on that screen's views. Every wait
 * goes through waitFor, which pumps the main looper in 20 ms steps while network threads run, and
 * fails after 10 seconds.
 */
package com.zalteria.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.api.API;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Drives the app as its user does, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected BackendStandIn backend;
    protected MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        // UTC makes the visit times the app shows, such as 12:00, the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        backend = BackendStandIn.get();
    }

    /** Leaves the app as an earlier run that watches these people did. */
    protected String watching(String... ids) throws Exception {
        // Done through the API before the app starts, so the app finds a saved token whose list
        // already holds these people.
        String token = API.createToken();
        for (String id : ids) API.addById(id, token);
        Prefs.setToken(token);
        return token;
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Closes the app and lets its last background work end, so that none reaches the next test. */
    @After
    public void closeApp() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        Thread.sleep(300);
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs whatever is due, so posted
            // results and delayed tasks run. The 10 ms sleep that follows lets background threads
            // make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so one last check still happens once
            // time has run out.
            if (System.currentTimeMillis() > end) fail("no " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment screen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        // The screen must also be resumed, so that its onResume work, such as setting the title,
        // has run.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().isResumed());
        return type.cast(screen());
    }

    protected View view(int id) {
        return screen().requireView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    /**
     * Sets the text directly, without key events.
     */
    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    /** The list row showing this text in one of its views, once it shows. */
    protected View row(String text) {
        // A one-element array, because the lambda cannot assign to a local variable but can write
        // into an array.
        View[] found = new View[1];
        waitFor("row " + text, () -> {
            for (int i = 0; i < list().getChildCount(); i++) {
                ArrayList<View> views = new ArrayList<>();
                list().getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                // Keeps the last matching child; a row that is not bound yet is searched again on
                // the next pass.
                if (!views.isEmpty()) found[0] = list().getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected void waitForToast(int text) {
        // Only the latest toast is compared, so a toast with the same words shown earlier in the
        // test also satisfies the wait.
        waitFor("toast", () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses a dialog's button, whose words must stand out from the dialog's background. */
    protected void press(Button button) {
        TypedValue background = new TypedValue();
        button.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // colorBackground is resolved through its references to a colour value, so white words on
        // a white dialog, for example, fail here.
        assertNotEquals("button words in the dialog's background colour", background.data, button.getCurrentTextColor());
        button.performClick();
    }
}
