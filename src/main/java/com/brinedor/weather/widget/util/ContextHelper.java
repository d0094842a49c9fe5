/*
 * Answers two yes or no questions from system services: whether the main app's package is
 * installed, and whether any widget of this provider is placed.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class ContextHelper {

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A refresh is worth doing only while at least one widget is placed.
     */
    public static boolean isRefreshAllowed(Context context) {
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        // An empty ID array, of length 0, means no widget is placed.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(provider).length > 0;
    }
}
