/*
 * Loads a country list from a bundled JSON asset into a title-to-id map when the fragment is
 * created, and binds it to an autocomplete country field. Once a known country is entered, typing
 * in the city field asks a cities loader for suggestions, and each result replaces the city map
 * and the dropdown. Pressing search, or the editor action on the city field, turns the typed
 * country and city text into ids and runs one background search at a time. A non-empty result
 * opens the result screen with the users and the original query; otherwise a toast is shown, with
 * a progress dialog covering the whole search.
 */
package com.zalteria.app.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onlinenotifier.R;
import com.zalteria.app.App;
import com.zalteria.app.Prefs;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.api.API;
import com.zalteria.app.classes.VKUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements
        TextView.OnEditorActionListener {

    /**
     * Argument key for a name query that prefills the name field; the result screen's city filter
     * action sends the query back here under this key.
     */
    public static String EXTRA_QUERY = "q";

    EditText fio;

    AutoCompleteTextView country, city;

    /**
     * Both maps go from display title to id. countriesMap stays null when the asset lacks a
     * response array or fails to load, and citiesMap stays null until the first successful city
     * load.
     */
    LinkedHashMap<String, Integer> countriesMap, citiesMap;

    /**
     * Backing lists for the dropdown adapters; citiesList is cleared and refilled on each city
     * result rather than replaced.
     */
    final List<String> countriesList = new ArrayList<>(), citiesList = new ArrayList<>();

    View btnSearch;

    /**
     * Non-null while a search runs; onClick ignores presses until onPostExecute clears it.
     */
    SearchTask searchTask;

    ProgressDialog dialog;

    String searchQuery;

    /**
     * Last city text the watcher handled, so a callback with unchanged text does not start another
     * load.
     */
    String lastCityInput;

    final TextWatcher onCountryChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            // City is usable only while the country text is an exact key of the map; a partial or
            // misspelled country disables it, as does a country list that failed to load.
            city.setEnabled(countriesMap != null && countriesMap.containsKey(text.toString()));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    final TextWatcher onCityChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            String newValue = text.toString();
            if (newValue.equals(lastCityInput)) {
                return;
            }
            // Single characters do not query; for example "M" is skipped and "Mo" starts a load.
            if (newValue.length() > 1) {
                // The current country text must exactly match a map key; otherwise no city request
                // is made.
                Integer countryId = countriesMap.get(country.getText().toString());
                if (countryId != null) {
                    citiesLoader.search(newValue, countryId + "");
                }
            }
            // Recorded even when no request was made, so retyping the same text later is also
            // ignored.
            lastCityInput = newValue;
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Each successful load replaces the whole city map and suggestion list and then opens the
     * dropdown; errors are ignored, so earlier suggestions stay.
     */
    CitiesLoader.Callback clCallback = new CitiesLoader.Callback() {
        @Override
        public void onSuccess(LinkedHashMap<String, Integer> map) {
            citiesMap = map;
            citiesList.clear();
            citiesList.addAll(map.keySet());
            city.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, citiesList));
            city.showDropDown();
        }

        @Override
        public void onError(Exception e) {

        }
    };

    CitiesLoader citiesLoader = new CitiesLoader(this, clCallback);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reads the asset line by line into one string; readLine drops line breaks, which JSON
            // parsing does not need.
            InputStream ims = App.CONTEXT.getAssets().open("getCountries.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(ims));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            JSONObject jCountries = new JSONObject(sb.toString());

            // Expects an object whose response array holds entries with title and cid; without
            // that array countriesMap stays null, which leaves the country field without
            // suggestions.
            JSONArray jCountriesArr = jCountries.optJSONArray("response");

            if (jCountriesArr != null) {
                countriesMap = new LinkedHashMap<>();

                for (int i = 0; i < jCountriesArr.length(); i++) {
                    JSONObject jCountry = jCountriesArr.optJSONObject(i);
                    if (jCountry != null) {
                        // Missing fields fall back to an empty title and cid 0; a repeated title
                        // overwrites the map entry but appears twice in the list.
                        String title = jCountry.optString("title");
                        int cid = jCountry.optInt("cid");
                        countriesMap.put(title, cid);
                        countriesList.add(title);
                    }
                }
            }
        } catch (Exception e) {
            // I/O failures are only logged, while JSON and other errors are reported to
            // Crashlytics; either way the fragment continues without countries.
            if (e instanceof IOException) {
                Log.e("VKO", "Search error", e);
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchQuery = arguments.getString(EXTRA_QUERY, "");
        } else {
            searchQuery = "";
        }

        fio = view.findViewById(R.id.fio);
        fio.setText(searchQuery);

        country = view.findViewById(R.id.country);
        if (countriesMap != null) {
            country.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, countriesList));
            // The default country is set before the watcher is attached, so it does not trigger
            // the city check; the cursor moves to the end so typing appends.
            country.setText(getString(R.string.user_search_country_default));
            Selection.setSelection(country.getText(), country.length());
        }
        country.addTextChangedListener(onCountryChangeListener);

        city = view.findViewById(R.id.city);
        city.setEnabled(false);
        city.addTextChangedListener(onCityChangeListener);
        city.setEnabled(countriesMap != null);
        // The editor action on the city field starts a search, as handled in onEditorAction.
        city.setOnEditorActionListener(this);

        btnSearch = view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return getString(R.string.enter_id_or_name_screen_title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_search) {
            ((MainActivity) getActivity()).hideKeyboard();
            // A second press while a search runs is dropped rather than queued.
            if (searchTask != null) {
                return;
            }
            String fioString = fio.getText().toString();
            // Unmatched country or city text, or a missing country list, becomes -1, and an empty
            // name becomes null, as the search call expects.
            Integer countryId = countriesMap == null ? null : countriesMap.get(country.getText().toString());
            Integer cityId = citiesMap == null ? null : citiesMap.get(city.getText().toString());

            searchTask = new SearchTask(fioString.length() == 0 ? null : fioString,
                    countryId == null ? -1 : countryId,
                    cityId == null ? -1 : cityId);
            // The search inputs travel in the constructor, so execute takes no parameters.
            searchTask.execute();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (textView.getId() == R.id.city) {
            btnSearch.performClick();
        }
        // Returning false leaves the action unconsumed, so the default handling still runs after
        // the search starts.
        return false;
    }

    private void showProgressDialog() {
        // Dismissing any earlier dialog first keeps at most one dialog referenced by the field.
        hideProgressDialog();
        dialog = ProgressDialog.show(getActivity(),
                getString(R.string.message_search_title),
                getString(R.string.message_search_message));
    }

    private void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public String getAnalyticsTitle() {
        return "Add";
    }

    /**
     * Shows the dialog on the UI thread, gets a token and searches in the background, then hides
     * the dialog and chooses navigation or a toast.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<VKUser>> {
        final String q;
        final int country;
        final int city;

        /**
         * Set on the background thread and read in onPostExecute to tell a failure apart from an
         * empty result.
         */
        Exception e;

        public SearchTask(String q, int country, int city) {
            this.q = q;
            this.country = country;
            this.city = city;
        }

        @Override
        protected void onPreExecute() {
            SearchFragment.this.showProgressDialog();
        }

        @Override
        protected ArrayList<VKUser> doInBackground(String... strings) {
            try {
                String token = Prefs.getToken();
                if (token == null) {
                    token = API.createToken();
                    // If no token can be created, null is returned without recording an exception,
                    // so the user sees the no-results toast rather than the connection message.
                    if (token == null) {
                        return null;
                    }
                }

                return API.search(q, country, city, -1, -1, token);
            } catch (Exception e) {
                this.e = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<VKUser> users) {
            SearchFragment.this.hideProgressDialog();
            // Cleared before the resume check, so a later press can search again even when this
            // result is dropped.
            searchTask = null;
            // A result that arrives while the fragment is not resumed is discarded without
            // navigation or a toast.
            if (!isResumed()) {
                return;
            }
            if (e != null) {
                Toast.makeText(SearchFragment.this.getActivity(), getString(R.string.messages_no_internet), Toast.LENGTH_SHORT).show();
            } else if (users != null && users.size() > 0) {
                Bundle args = new Bundle();
                args.putParcelableArrayList(SearchResultFragment.EXTRA_USERS, users);
                // Passes the query received in the arguments, not the current text of the name
                // field.
                args.putString(SearchResultFragment.EXTRA_QUERY, searchQuery);
                args.putBoolean(SearchResultFragment.EXTRA_FOOTER, false);
                navigate(R.id.action_searchFragment_to_searchResultFragment, args, R.id.searchResultFragment, true);
            } else {
                Toast.makeText(SearchFragment.this.getActivity(), getString(R.string.enter_id_or_name_no_results), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
