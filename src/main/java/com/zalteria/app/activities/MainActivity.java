/*
 * Records a person in pendingUser when an intent arrives with the history action, whether it is
 * the starting intent read in onCreate or a later one read in onNewIntent. Screens take that
 * person with getPendingUser and clear it with resetPendingUser. Between onResume and onPause the
 * activity listens on the local broadcast manager for ACTION_SHOW_NOTIFICATION and shows each such
 * broadcast as an overlay toast. It also shows and hides the soft keyboard for its screens.
 */
package com.zalteria.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.onlinenotifier.R;
import com.zalteria.app.App;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.ToastUtils;

/**
 * Hosts the app's screens in its nav host; a notification's tap hands it the person whose history
 * is to open.
 */
public class MainActivity extends AppCompatActivity {

    public static final String ACTION_SHOWHISTORY = "ACTION_SHOWHISTORY";
    public static final String EXTRA_USER = "EXTRA_USER";

    VKUser pendingUser;

    /** While this screen is resumed, push events show as the overlay toast instead of a notification. */
    final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtils.showNotificationToast(MainActivity.this, intent, 1);
            // Flags the received intent object as handled here, so code that reads EXTRA_PROCESSED
            // from that same intent can tell it was shown.
            intent.putExtra("EXTRA_PROCESSED", true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        readPendingUser(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, and that is the intent whose action
        // resetPendingUser later clears.
        setIntent(intent);
        readPendingUser(intent);
    }

    void readPendingUser(Intent intent) {
        // Any other action leaves pendingUser as it was, so an earlier pending person stays until
        // it is reset.
        if (ACTION_SHOWHISTORY.equals(intent.getAction())) pendingUser = intent.getParcelableExtra(EXTRA_USER);
    }

    public VKUser getPendingUser() {
        return pendingUser;
    }

    public void resetPendingUser() {
        pendingUser = null;
        // Clearing the action as well matters because a re-created activity reads getIntent()
        // again in onCreate; without this, the same person would become pending once more.
        getIntent().setAction(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the two calls stay paired;
        // broadcasts sent while the activity is paused find no receiver here.
        App.BM.registerReceiver(notificationReceiver, new IntentFilter("ACTION_SHOW_NOTIFICATION"));
    }

    @Override
    protected void onPause() {
        App.BM.unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // When no view has focus, there is no window token to hide the keyboard from.
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
