/*
 * Runs each search on one shared executor. It first creates and saves a session token if none is
 * saved, then posts either the cities map or the thrown exception to the main thread through
 * App.HANDLER. Each search takes the next number from lastRequest, and the posted block drops its
 * answer when a newer search has started since.
 */
package com.zalteria.app.fragments;

import androidx.fragment.app.Fragment;

import com.zalteria.app.App;
import com.zalteria.app.Prefs;
import com.zalteria.app.api.API;

import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Looks up city titles of a country off the main thread; only the latest lookup is answered, and
 * only while the fragment is added.
 */
public class CitiesLoader {

    public interface Callback {
        void onSuccess(LinkedHashMap<String, Integer> map);

        void onError(Exception e);
    }

    /**
     * A single thread shared by every loader, so lookups run one after another in the order they
     * were submitted.
     */
    static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    final Fragment fragment;
    final Callback callback;
    int lastRequest;

    public CitiesLoader(Fragment fragment, Callback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    public void search(String text, String countryId) {
        // Numbered on the caller's thread. For example, with searches 1 and 2 made in quick
        // succession, lastRequest is already 2 when search 1's answer is posted, so that answer is
        // dropped.
        final int request = ++lastRequest;
        EXECUTOR.execute(() -> {
            Object result;
            try {
                String token = Prefs.getToken();
                if (token == null) {
                    token = API.createToken();
                    Prefs.setToken(token);
                }
                result = API.getCities(text, countryId, token);
            } catch (Exception e) {
                // The exception itself becomes the result, so one posted block can deliver either
                // outcome.
                result = e;
            }
            final Object answer = result;
            App.HANDLER.post(() -> {
                // The isAdded check keeps the callback away from a fragment that was removed while
                // the lookup ran.
                if (request != lastRequest || !fragment.isAdded()) return;
                if (answer instanceof Exception) callback.onError((Exception) answer);
                else callback.onSuccess((LinkedHashMap<String, Integer>) answer);
            });
        });
    }
}
