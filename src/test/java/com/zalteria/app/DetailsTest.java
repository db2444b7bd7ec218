/*
 * Opens a watched person's details from the main list and checks the history screen. It covers day
 * rows with their visits and totals in the backend's order, the empty-history row, and
 * notification switches whose bits land both in Prefs and in the backend. It also covers refusal
 * once the person is no longer watched, the remove menu item, the profile and message links, and
 * the platform dialogs. token keeps the session that watching created, so the backend checks read
 * the same list the app shows.
 */
package com.zalteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.onlinenotifier.R;
import com.zalteria.app.api.API;
import com.zalteria.app.fragments.MainFragment;
import com.zalteria.app.fragments.VKUserDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class DetailsTest extends AppDriver {

    String token;

    void openDetails(String id, String name) throws Exception {
        // Seeds the backend and saves the token before start, so the first load already lists this
        // person.
        token = watching(id);
        start();
        waitForScreen(MainFragment.class);
        row(name).performClick();
        waitForScreen(VKUserDetailsFragment.class);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    <T extends View> T settingsSwitch(int id) {
        // The switches sit in the list's first child, the header row above the days.
        return list().getChildAt(0).findViewById(id);
    }

    int backendMask() throws Exception {
        // Reads the mask the backend holds, to check that the app sent the change and did not only
        // store it.
        return API.getVKUsers(token).get(0).notifications;
    }

    @Test
    public void showsPersonAndHistoryGroupedByDayInBackendOrder() throws Exception {
        openDetails("anna_k", "Анна Кузнецова");
        assertEquals("Анна Кузнецова", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.platform).getVisibility());
        // The day total is the sum of that day's two visits: 45 + 50 = 95 minutes, shown as 1 ч 35
        // мин.
        View firstDay = row("1 ч 35 мин");
        // Position 0 is the settings header, so the first day sits at position 1.
        assertEquals(1, list().getChildAdapterPosition(firstDay));
        ViewGroup visits = firstDay.findViewById(R.id.visits);
        assertEquals(2, visits.getChildCount());
        assertEquals("12:00", text(visits.getChildAt(0), R.id.time));
        assertEquals("45 мин", text(visits.getChildAt(0), R.id.length));
        assertEquals("50 мин", text(visits.getChildAt(1), R.id.length));
        // Header plus two days.
        assertEquals(3, list().getAdapter().getItemCount());
        // Scrolled so the second day gets laid out, because row searches only the attached
        // children.
        list().scrollToPosition(2);
        View secondDay = row("1 мин");
        assertEquals(2, list().getChildAdapterPosition(secondDay));
        assertEquals("23:00", text(((ViewGroup) secondDay.findViewById(R.id.visits)).getChildAt(0), R.id.time));
    }

    @Test
    public void visitsOfOverAnHourShowHoursAndDayTotal() throws Exception {
        openDetails("ivan_petrov", "Иван Петров");
        View day = row("2 ч 55 мин");
        // A 150-minute visit shows hours before minutes, as 2 ч 30 мин, within a day totalling 2 ч
        // 55 мин.
        assertEquals("2 ч 30 мин", text(((ViewGroup) day.findViewById(R.id.visits)).getChildAt(0), R.id.length));
    }

    @Test
    public void emptyHistoryShowsEmptyRow() throws Exception {
        openDetails("olga_m", "Ольга Мельник");
        row(activity.getString(R.string.user_history_empty));
        // Header plus the empty-history row.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void switchesSetNotificationBitsAndOfflineShowsDelayNotice() throws Exception {
        openDetails("anna_k", "Анна Кузнецова");
        row("1 ч 35 мин");
        settingsSwitch(R.id.notify_online).performClick();
        // The key uses the person's id, 1001; switching online on gives mask 1.
        waitFor("online bit", () -> Prefs.getNotificationsSettings("1001") == 1);
        assertEquals(1, backendMask());
        // Waits for the switch to be enabled again before the next click, since the screen may
        // disable it while the previous change is sent.
        waitFor("switch enabled", () -> settingsSwitch(R.id.notify_offline).isEnabled());
        settingsSwitch(R.id.notify_offline).performClick();
        // The offline bit is 2, so both bits on give 1 | 2 = 3.
        waitFor("offline bit", () -> Prefs.getNotificationsSettings("1001") == 3);
        assertEquals(3, backendMask());
        // Turning the offline bit on leaves a notice dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        waitFor("notice closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        waitFor("switch enabled", () -> settingsSwitch(R.id.notify_online).isEnabled());
        settingsSwitch(R.id.notify_online).performClick();
        // Switching online off clears bit 1, so 3 becomes 2.
        waitFor("online bit off", () -> Prefs.getNotificationsSettings("1001") == 2);
        assertEquals(2, backendMask());
    }

    @Test
    public void switchOnSomeoneNoLongerWatchedIsRefusedAndTurnsBack() throws Exception {
        openDetails("anna_k", "Анна Кузнецова");
        row("1 ч 35 мин");
        // Removed through the API while the screen still shows the person, so the app's next
        // change is refused.
        API.removeVKUser("1001", token);
        settingsSwitch(R.id.notify_online).performClick();
        waitFor("switch turned back", () -> !((CompoundButton) settingsSwitch(R.id.notify_online)).isChecked());
        // After the refusal the stored mask stays at its default of 0.
        assertEquals(0, Prefs.getNotificationsSettings("1001"));
    }

    @Test
    public void menuItemStopsWatchingAfterConfirm() throws Exception {
        watching("anna_s");
        openDetails("anna_k", "Анна Кузнецова");
        ArrayList<View> items = new ArrayList<>();
        // Action bar items are found by content description, since they show as icons.
        activity.getWindow().getDecorView().findViewsWithText(items, "Удалить", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        items.get(0).performClick();
        press(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        waitForScreen(MainFragment.class);
        // The first watching call made a different token that openDetails then replaced, so this
        // session held one person and is left with 0.
        waitFor("list without her", () -> list().getAdapter().getItemCount() == 0);
        assertEquals(0, API.getVKUsers(token).size());
    }

    @Test
    public void profileAndMessagesOpenLinksOrSayNoBrowser() throws Exception {
        openDetails("anna_k", "Анна Кузнецова");
        row("1 ч 35 мин");
        settingsSwitch(R.id.profile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("https://vk.com/id1001", profile.getDataString());
        settingsSwitch(R.id.messages).performClick();
        assertEquals("https://vk.com/im?sel=1001", shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities(true) makes a start that no installed activity resolves fail, so the
        // third click finds no browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        settingsSwitch(R.id.messages).performClick();
        waitForToast(R.string.error_no_browser);
    }

    @Test
    public void platformIconsTellThePlatformNowOrOfTheVisit() throws Exception {
        token = watching("anna_k");
        start();
        waitForScreen(MainFragment.class);
        // Clicking the row's platform icon, not the row itself, opens the dialog about the
        // platform now.
        row("Анна Кузнецова").findViewById(R.id.platform).performClick();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Анна Кузнецова сейчас в сети: Android", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        row("Анна Кузнецова").performClick();
        waitForScreen(VKUserDetailsFragment.class);
        View day = row("1 ч 35 мин");
        ((ViewGroup) day.findViewById(R.id.visits)).getChildAt(0).findViewById(R.id.platform).performClick();
        // Waits for the visit's wording, because until the new dialog shows, the latest one is
        // still the first.
        waitFor("dialog", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("был(а)"));
        // The visit's platform differs from the current one: iPhone then, Android now.
        assertEquals("Анна Кузнецова был(а) в сети: iPhone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
