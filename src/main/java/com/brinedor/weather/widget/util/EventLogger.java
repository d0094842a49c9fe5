package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Writes the widget's events to the Android log.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
