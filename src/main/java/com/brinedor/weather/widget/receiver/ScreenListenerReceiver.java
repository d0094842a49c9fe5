/*
 * Turns screen-on events into refreshes, at most one per ten minutes, with the last time stamped
 * in preferences under "screen_on". With the main app installed, it reschedules the periodic
 * alarm, which also requests data at once. Otherwise it broadcasts the widget's own click-refresh
 * action, which shows the spinner and reschedules the alarm too.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.ContextHelper;
import com.brinedor.weather.widget.util.SharedPrefs;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen on and off are only sent to receivers registered in code, so this receiver runs
        // only where some other code registers it.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                onScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
            default:
                break;
        }
    }

    private void onScreenOn(Context context) {

        // Default 0 lets the first screen-on through. This is wall-clock time, so a clock moved
        // back counts the ten minutes either way.
        long lastTime = SharedPrefs.getLong(context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - lastTime) < REFRESH_INTERVAL_MS) {
            return;
        }
        // The stamp is written before the refresh starts, so a refresh that fails still waits out
        // the full ten minutes.
        SharedPrefs.putLong(context, "screen_on", currentTime);

        if (ContextHelper.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        } else {
            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherTemperatureClock.CLICK_REFRESH");
        }
    }
}
