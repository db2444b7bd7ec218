package com.zalteria.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.api.API;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: starts the backend stand-in and points the app at it, opens
 * MainActivity as a phone's launcher would, under Robolectric, prints what the main screen shows
 * and saves a screenshot to target/screenshot.png. With -Dwatch=id,id the app starts as one that
 * already watches those people.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Runs this test class from a plain main, so the launcher needs no test runner; the exit code
     * is 1 if any failure occurred.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The backend must be up before the API calls below and before the activity loads its
        // list.
        BackendStandIn.get();
        String watch = System.getProperty("watch", "");
        // With no watch property no token is stored, so the app makes its own session as on a
        // first run.
        if (!watch.isEmpty()) {
            String token = API.createToken();
            for (String id : watch.split(",")) API.addById(id, token);
            // The token is stored after the people are added, so the app's first load already
            // lists them.
            Prefs.setToken(token);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the list load settle: the network runs on background threads, results come back
        // through the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle runs whatever arrived during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Screen shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints texts depth-first in child order. A hidden view is skipped together with all of its
     * children.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
