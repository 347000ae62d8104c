// Stand-in for the outside library com.sdk.service, which can't be had here: it only logs
// what the tracker asks it to schedule, so that Tracker.conversionTrack runs.
package com.sdk.service;

import android.content.Context;
import android.util.Log;

public final class ServiceScheduler {
    private ServiceScheduler() {
    }

    public static void schedule(Context context, int delay, long period) {
        Log.i("ServiceScheduler", "schedule " + context.getPackageName() + " after " + delay + ", every " + period);
    }
}
