/*
 * Sends device settings to the server when the user profile changes. init registers a local
 * receiver for the me-updated broadcast, and each such broadcast queues sendSettings on one
 * background thread. A value is sent only when Prefs has not recorded that exact name and value as
 * sent.
 */
package com.zalteria.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalteria.app.App;
import com.zalteria.app.Prefs;
import com.zalteria.app.api.API;
import com.zalteria.app.classes.Me;

import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Settings
{

	/**
	 * One thread runs every send in order, so two quick broadcasts cannot check and send the same
	 * value at once.
	 */
	private final static Executor SETTINGS_EXECUTOR = Executors.newSingleThreadExecutor();
	private static final String KEY_TIMEZONE = "timezone";

	public static void init()
	{
		registerBroadcastListener();
	}

	private static void registerBroadcastListener()
	{
		App.BM.registerReceiver(meUpdatedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();

				if (Me.ACTION_ME_UPDATED.equals(action)) SETTINGS_EXECUTOR.execute(Settings::sendSettings);
			}
		}, new IntentFilter(Me.ACTION_ME_UPDATED));
	}

	private static void sendSettings()
	{
		// The raw offset excludes daylight saving and is sent in minutes; for example, an offset
		// of 10,800,000 ms becomes "180".
		sendSetting(KEY_TIMEZONE, String.valueOf(TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getRawOffset())));
	}

	private static void sendSetting(String name, String value)
	{
		if (!Prefs.isSettingWasSent(name, value))
		{
			try
			{
				// The value is recorded only when the API returns true; a false result or an
				// exception leaves it unrecorded, so the next update tries again.
				if (API.settings(Prefs.getToken(), name, value)) Prefs.setSettingWasSent(name, value);
			}
			catch (Exception ex)
			{
				Log.e("VKO", "Set settings error", ex);
			}
		}
	}

	private static BroadcastReceiver meUpdatedReceiver;
}
