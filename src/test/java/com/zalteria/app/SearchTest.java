/*
 * Runs the VK user search flow on the app driver: main screen, add screen, then the search form
 * with its country, city and name fields. The tests check city suggestions and when they are
 * looked up, the results list, the "no results" toast, adding a person from the results, and the
 * results footer that leads back to the form. One test hides the app's assets to cover the case
 * where the country list is missing.
 */
package com.zalteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.onlinenotifier.R;
import com.zalteria.app.fragments.AddVKUserFragment;
import com.zalteria.app.fragments.MainFragment;
import com.zalteria.app.fragments.SearchFragment;
import com.zalteria.app.fragments.SearchResultFragment;

import org.junit.Test;

public class SearchTest extends AppDriver {

    void openSearch() {
        start();
        waitForScreen(MainFragment.class);
        click(R.id.fab);
        waitForScreen(AddVKUserFragment.class);
        click(R.id.btn_search);
        waitForScreen(SearchFragment.class);
    }

    AutoCompleteTextView city() {
        return (AutoCompleteTextView) view(R.id.city);
    }

    /**
     * Joins the city field's suggestions with a ';' after each, for example "Москва;" for one
     * match. It gives "" when the field has no adapter yet.
     */
    String suggestions() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; city().getAdapter() != null && i < city().getAdapter().getCount(); i++) {
            titles.append(city().getAdapter().getItem(i)).append(';');
        }
        return titles.toString();
    }

    @Test
    public void searchByNameCountryAndCityOpensResults() {
        openSearch();
        // The country field starts filled with "Россия".
        assertEquals("Россия", ((EditText) view(R.id.country)).getText().toString());
        type(R.id.city, "Санкт");
        waitFor("city suggestions", () -> suggestions().equals("Санкт-Петербург;"));
        type(R.id.city, "Санкт-Петербург");
        type(R.id.fio, "Анна");
        click(R.id.btn_search);
        waitForScreen(SearchResultFragment.class);
        row("Анна Смирнова");
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void noneFoundSaysNoResults() {
        openSearch();
        type(R.id.fio, "Мария");
        click(R.id.btn_search);
        waitForToast(R.string.enter_id_or_name_no_results);
        // The form stays open after an empty result.
        assertEquals(SearchFragment.class, screen().getClass());
    }

    @Test
    public void citiesAreLookedUpFromTheSecondLetterOnlyWhileTheCountryMatches() {
        openSearch();
        type(R.id.city, "М");
        waitFor("idle", () -> true);
        // A single letter must not bring any suggestions.
        assertEquals("", suggestions());
        type(R.id.city, "Мо");
        waitFor("city suggestions", () -> suggestions().equals("Москва;"));
        // A partial country name matches no country, so the city field turns off. It turns back on
        // once the full name "Беларусь" is typed, and lookups then use that country.
        type(R.id.country, "Росс");
        assertFalse(city().isEnabled());
        type(R.id.country, "Беларусь");
        assertTrue(city().isEnabled());
        type(R.id.city, "Бр");
        waitFor("city suggestions", () -> suggestions().equals("Брест;"));
    }

    @Test
    public void withoutTheCountryListTheCityStaysOffAndSearchRunsWithNoCountry() {
        // The wrapper returns the system's assets instead of the app's, so whatever the app loads
        // from its own assets is missing. The city then stays disabled even for "Россия", and the
        // search still finds a result.
        App.CONTEXT = new ContextWrapper(App.CONTEXT) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        openSearch();
        type(R.id.country, "Россия");
        assertFalse(city().isEnabled());
        type(R.id.fio, "Анна");
        click(R.id.btn_search);
        waitForScreen(SearchResultFragment.class);
        row("Анна Смирнова");
    }

    @Test
    public void tappingAResultWatchesThemAndGoesBackToTheList() {
        openSearch();
        type(R.id.fio, "Анна");
        click(R.id.btn_search);
        waitForScreen(SearchResultFragment.class);
        // Tapping a result returns to the main list, which then holds exactly that one person.
        row("Анна Смирнова").performClick();
        waitForScreen(MainFragment.class);
        row("Анна Смирнова");
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void resultsFooterOpensSearchWithTheQuery() {
        start();
        waitForScreen(MainFragment.class);
        click(R.id.fab);
        waitForScreen(AddVKUserFragment.class);
        type(R.id.id, "Анна");
        click(R.id.btn_add);
        waitForScreen(SearchResultFragment.class);
        // Finds the footer row by its filter text. Its search button must carry the typed query
        // into the form's name field.
        row(activity.getString(R.string.user_search_filter)).findViewById(R.id.btn_search).performClick();
        waitForScreen(SearchFragment.class);
        assertEquals("Анна", ((EditText) view(R.id.fio)).getText().toString());
    }
}
