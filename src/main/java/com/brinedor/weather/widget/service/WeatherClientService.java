/*
 * Turns start intents into work. Fetch requests and the periodic alarm run
 * WeatherDataManager.fetchWeather on a new thread and broadcast any forecast it returns, while the
 * click actions forward a refresh to the provider or open the main app or its store page. The
 * screen receiver is registered in onCreate and removed in onDestroy, so screen events reach it
 * only while the service exists.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.ContextHelper;

/**
 * Fetches the forecast for the widget and answers its clicks. While it runs, it listens for the
 * screen turning on, which no manifest can declare.
 */
public class WeatherClientService extends Service {

    /**
     * Handled the same as PERIODIC_ALARM_ACTION: both start a fetch.
     */
    public static final String REQUEST_WEATHER_DAT = "com.weather.widget.WeatherTemperatureClockservice.REQUEST_WEATHER_DAT";

    private ScreenListenerReceiver screenListener;

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenListener = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered after the service is
        // destroyed leaks.
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; in that case the service only
        // stays alive and waits.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        switch (action) {
            case REQUEST_WEATHER_DAT:
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                // onStartCommand runs on the main thread and the fetch blocks on the network, so
                // the fetch gets its own thread.
                new Thread(this::fetchWeather).start();
                break;
            case "com.weather.widget.WeatherTemperatureClock.CLICK_REFRESH":
                // The refresh click goes back to the provider as a broadcast; this service does
                // not fetch for it here.
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.weather.widget.WeatherTemperatureClock.CLICK_WIDGET":
                if (ContextHelper.isMainAppInstalled(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    // A Service is not an activity, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brinedor.temperature.weather"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case "com.weather.widget.WeatherTemperatureClock.CLICK_SETTING":
                // Unlike CLICK_WIDGET, this branch does not check whether the main app is
                // installed.
                new WidgetProvider().launchMainApp(this);
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Runs off the main thread. A failed fetch sends nothing, so the widget keeps what it shows.
     */
    private void fetchWeather() {
        WeatherSetModel data = WeatherDataManager.getInstance(this).fetchWeather();
        if (data != null) {
            Intent intent = new Intent("com.weather.widget.WeatherTemperatureClock.ACTION_UPDATE_WEATHER");
            // The model travels as a Parcelable, which writes only its JSON text.
            intent.putExtra("INTENT_KEY_DATA", data);
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
