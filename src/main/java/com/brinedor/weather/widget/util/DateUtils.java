package com.brinedor.weather.widget.util;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Follows the device's 12/24-hour setting.
     */
    public static boolean is12HourFormat() {
        return !DateFormat.is24HourFormat(App.getInstance());
    }

    /**
     * Formats a unix time in seconds in the forecast's own time zone.
     */
    public static String formatTime(long unixSeconds, String pattern, TimeZoneModel timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone.getTimeZone());
        return format.format(new Date(unixSeconds * 1000));
    }

    /**
     * The short day name of a unix time in seconds, such as "Tue".
     */
    public static String formatWeekDay(long unixSeconds) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(unixSeconds * 1000));
    }
}
