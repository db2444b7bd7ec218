/*
 * Shows a custom notification overlay built from an intent's event text, photo bytes and name. The
 * overlay is added straight to the WindowManager as a centered, dimmed window that takes no touch
 * or focus, and it removes itself after a delay. The public method first tries the toast window
 * type and retries with an application panel if the system rejects the window token. There is also
 * a plain Toast helper.
 */
package com.zalteria.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.onlinenotifier.R;
import com.zalteria.app.App;

public class ToastUtils {

	public static void showNotificationToast(Context ctx, Intent notificationIntent, int type) {
		try {
			// Only BadTokenException triggers the retry; any other exception from the first
			// attempt reaches the caller.
			showNotificationToast(ctx, notificationIntent, type, WindowManager.LayoutParams.TYPE_TOAST);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace(System.err);
			/*
			 * Try again.
			 */
			try {
				showNotificationToast(ctx, notificationIntent, type, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	public static void showSimpleToast(Context ctx, int message, int duration) {
		Toast.makeText(ctx, message, duration).show();
	}

	private static void showNotificationToast(Context ctx, Intent notificationIntent, int type, int windowType) {
		String event = notificationIntent.getStringExtra("EXTRA_EVENT");
		byte[] photoData = notificationIntent.getByteArrayExtra("EXTRA_PHOTO");

		// EXTRA_PHOTO must be present, because a missing array makes photoData.length throw.
		Bitmap photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

		String name = notificationIntent.getStringExtra("EXTRA_NAME");
		// Inflated with no parent because the view becomes its own window below.
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_custom_notification, null);
		((TextView) view.findViewById(R.id.event)).setText(event);
		((ImageView) view.findViewById(R.id.photo)).setImageBitmap(photo);
		((TextView) view.findViewById(R.id.name)).setText(name);

		final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) return;

		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(windowType);

		// Input passes through to whatever lies underneath, the screen stays on while the overlay
		// shows, and everything behind it is dimmed by dimAmount.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.gravity = Gravity.CENTER;
		wmParams.format = PixelFormat.TRANSLUCENT;
		wmParams.dimAmount = 0.2f;
		wmParams.windowAnimations = android.R.style.Animation_Toast;

		wm.addView(view, wmParams);

		// Type 1 stays for 2500 ms and any other type for 1250 ms; the parent check skips removal
		// when the view is already detached.
		App.HANDLER.postDelayed(() -> {
			if (view.getParent() != null) wm.removeView(view);
		}, type == 1 ? 2500 : 1250);
	}

}
