package com.brinedor.weather.widget;

/**
 * The app-wide switch for background refresh.
 */
public class ServiceSwitch {

    public static boolean isEnabled() {
        return true;
    }
}
