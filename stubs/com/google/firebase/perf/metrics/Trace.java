// Stand-in for a Firebase Performance trace (see FirebasePerformance): logs its length on stop.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    final String name;
    long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("Performance", name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
