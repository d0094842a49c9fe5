package com.brinedor.weather.widget;

import android.app.Application;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * The widget's Application: gives the code outside a Context its instance, and the display
 * settings.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Read anew on each call, so that the unit follows the device's measurement system:
     * 1 (°F) for the US system, 0 (°C) for any other.
     */
    public WeatherConfig getWeatherConfig() {
        boolean us = LocaleData.getMeasurementSystem(ULocale.getDefault()) == LocaleData.MeasurementSystem.US;
        return new WeatherConfig(us ? 1 : 0);
    }
}
