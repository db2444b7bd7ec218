/*
 * Wraps a Firebase Performance trace named methodName_param; call start, which returns this for
 * chaining, then track to stop it.
 */
package com.zalteria.app.utils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

public class TimeManager {
    final Trace trace;

    public TimeManager(String methodName, String param) {
        trace = FirebasePerformance.getInstance().newTrace(methodName + "_" + param);
    }

    public TimeManager start() {
        trace.start();
        return this;
    }

    public void track() {
        if (trace == null) return;

        trace.stop();
    }
}
