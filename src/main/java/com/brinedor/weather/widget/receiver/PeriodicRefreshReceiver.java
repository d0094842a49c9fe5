/*
 * Keeps the weather data fresh on a 30-minute cycle. schedulePeriodicRefresh asks
 * WeatherClientService for data at once, then registers an inexact repeating elapsed-realtime
 * alarm whose PendingIntent starts that service with PERIODIC_ALARM_ACTION. cancelPeriodicRefresh
 * builds a PendingIntent with the same request code, component and action, so it matches that
 * alarm and removes it. When this receiver gets PERIODIC_ALARM_ACTION itself, it makes the same
 * data request, unless the service switch or ContextHelper disallow refreshing.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.ContextHelper;
import com.brinedor.weather.widget.ServiceSwitch;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * <p>BroadcastReceiver定时启动WeatherClientService
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherTemperatureClock.receiver.action.widget.PERIODIC_ALARM";

    public static final int ONE_MINUTE_MS = 60 * 1000;
    public static final long LARGE_INTERVAL_MS = 1000 * 1000;
    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_HOUR_MS = 3600 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These gates come before the intent checks, so while either is off every broadcast is
        // dropped.
        if (!ServiceSwitch.isEnabled() || !ContextHelper.isRefreshAllowed(context)){
            return;
        }
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context, "com.weather.widget.WeatherTemperatureClockservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    /**
     * Also called from install, screen-on, widget update and click-refresh paths, so each of those
     * triggers an immediate data request too.
     */
    public static void schedulePeriodicRefresh(Context context) {
        if (!ServiceSwitch.isEnabled()){
            return ;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startWithAction(context, "com.weather.widget.WeatherTemperatureClockservice.REQUEST_WEATHER_DAT");
        // The first repeat falls 30 minutes after the immediate request, e.g. an elapsedRealtime
        // of 1,000,000 ms gives 2,800,000 ms; the system may shift it because the alarm is
        // inexact.
        long triggerTime = SystemClock.elapsedRealtime() + 30 * ONE_MINUTE_MS ;

        PendingIntent pendingIntent = PendingIntent.getService(context, 0/*requestId*/,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Clears any alarm already registered for this PendingIntent, so repeated calls leave one
        // schedule whose start moves to 30 minutes after the latest call.
        alarmManager.cancel(pendingIntent);
        // 每30分钟重复刷新一次
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, 30 * ONE_MINUTE_MS, pendingIntent);

    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT also cancels the existing PendingIntent itself, so stale references
        // to it can no longer be sent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0/*requestId*/,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
