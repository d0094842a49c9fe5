/*
 * Relays install and removal broadcasts for the main weather app to the widget. The package name
 * comes from the intent's data URI. Each install of that package sends the installed-app
 * broadcast. Only the first install recorded, tracked by the "first_installed" preference flag,
 * also logs an event, opens the app and starts the periodic refresh. A removal sends the remove
 * broadcast, which turns the widget's buttons back.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.ContextHelper;
import com.brinedor.weather.widget.util.SharedPrefs;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package broadcast carries its package in the data URI, so with no data there is
        // nothing to match.
        if (intent == null || intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        // For a "package:" URI the scheme-specific part is the bare package name.
        String mainAppPkg = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The widget hears of every install, as of every removal.
                if ("com.brinedor.temperature.weather".equals(mainAppPkg)) {
                    // The widget switches its corner button to settings whenever the app comes
                    // back, not only the first time.
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherTemperatureClock.INSTALLED_MAINAPP");
                }
                if ("com.brinedor.temperature.weather".equals(mainAppPkg) && !SharedPrefs.getBoolean(context, "first_installed", false)) {
                    // The flag is written before the launch, so later reinstalls only send the
                    // broadcast above and never reopen the app or reschedule.
                    SharedPrefs.putBoolean(context, "first_installed", true);
                    EventLogger.logEvent("激活天气主app");
                    if (ContextHelper.isMainAppInstalled(context)) {
                        PackageManager packageMgr = context.getPackageManager();
                        try {
                            // getLaunchIntentForPackage returns null when no launcher activity is
                            // found, and the catch swallows the resulting exception, so the
                            // refresh below is scheduled even if the launch fails. NEW_TASK is
                            // needed because a receiver's context is not an Activity.
                            Intent it = packageMgr.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(it);
                        }catch (Exception e){

                        }
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
            // Removal is forwarded every time.
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(mainAppPkg)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherTemperatureClock.REMOVE_MAINAPP");
                }
                break;
            default:
                break;
        }
    }
}
