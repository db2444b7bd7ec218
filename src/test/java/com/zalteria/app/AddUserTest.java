/*
 * Opens the add screen from the main list's floating button, enters a name or id and checks each
 * outcome. One match is watched and listed, with the add screen gone from the back stack. Several
 * matches open the results list with a filter row. No match and an empty field each show a toast.
 * A stopped backend shows the no-internet toast and leaves the add screen in place.
 */
package com.zalteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.onlinenotifier.R;
import com.zalteria.app.fragments.AddVKUserFragment;
import com.zalteria.app.fragments.MainFragment;
import com.zalteria.app.fragments.SearchResultFragment;

import org.junit.Test;

public class AddUserTest extends AppDriver {

    void openAddScreen() {
        start();
        waitForScreen(MainFragment.class);
        click(R.id.fab);
        waitForScreen(AddVKUserFragment.class);
    }

    void add(String text) {
        type(R.id.id, text);
        click(R.id.btn_add);
    }

    @Test
    public void onePersonFoundIsWatchedAndListed() {
        openAddScreen();
        add("anna_k");
        waitForScreen(MainFragment.class);
        row("Анна Кузнецова");
        activity.onBackPressed();
        // Back on the list finishes the activity, which holds only if adding one person replaced
        // the add screen instead of stacking the list on top of it.
        assertTrue("the add screen left the back stack", activity.isFinishing());
    }

    @Test
    public void severalFoundOpenResultsWithSearchFooter() {
        openAddScreen();
        add("Анна");
        waitForScreen(SearchResultFragment.class);
        row("Анна Кузнецова");
        row("Анна Смирнова");
        row(activity.getString(R.string.user_search_filter));
        // Two people plus the search-filter footer row make three items.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void noneFoundSaysNoResults() {
        openAddScreen();
        add("Мария");
        waitForToast(R.string.enter_id_or_name_no_results);
    }

    @Test
    public void emptyFieldSaysSo() {
        openAddScreen();
        add("");
        waitForToast(R.string.enter_id_or_name_error_no_input);
    }

    @Test
    public void unreachableBackendSaysNoInternet() throws Exception {
        openAddScreen();
        backend.stop();
        try {
            add("anna_k");
            waitForToast(R.string.messages_no_internet);
        } finally {
            backend.start();
        }
        assertEquals(AddVKUserFragment.class, screen().getClass());
    }
}
