/*
 * Drives the home-screen weather widget. Broadcasts reach onReceive and either redraw everything
 * through renderWeather, or merge small changes through partiallyUpdate. renderWeather builds one
 * RemoteViews from the current, hourly and daily data and replaces the widget with it. The corner
 * button and click targets depend on whether the main weather app is installed: a settings button
 * when it is, a logo button otherwise. Every click PendingIntent targets WeatherClientService. The
 * lifecycle callbacks start or cancel the periodic refresh alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.ContextHelper;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.SharedPrefs;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <br>功能简述: 天气小部件Provider
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * The saved background path that applyBackground read last; it is read again from preferences
     * on every call.
     */
    private String latestBackground;
    /**
     * Set by renderWeather once the data has a current model; while it is true, onUpdate skips
     * drawing from the cache.
     */
    private boolean updating = false;
    /**
     * Sends an implicit broadcast that carries only an action; any failure is printed and
     * swallowed, so the calling receiver carries on.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted; the switch below handles this program's own actions.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        // Starts from an empty view set; partiallyUpdate merges in only what the chosen case sets
        // on it.
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        switch (action) {
            case "com.weather.widget.WeatherTemperatureClock.ACTION_UPDATE_WEATHER":
                // renderWeather ignores a missing payload, or one that has no current model.
                renderWeather(context, -1, intent.<WeatherSetModel>getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.weather.widget.WeatherTemperatureClock.CLICK_SKIN":
                applyBackground(context, remote);
                partiallyUpdate(context, remote);
                break;
            case "com.weather.widget.WeatherTemperatureClock.INSTALLED_MAINAPP":
                showSettingButton(context, remote);
                // After the main app is installed, the corner button switches to settings and the
                // content area is bound again, all merged without a full redraw.
                bindContentClickPlain(context, remote);
                partiallyUpdate(context, remote);
                break;
            case "com.weather.widget.WeatherTemperatureClock.REMOVE_MAINAPP":
                EventLogger.logEvent("移除主天气app");
                showLogoButton(context, remote);
                bindContentClick(context, remote);
                partiallyUpdate(context, remote);
                break;
            case "com.weather.widget.WeatherTemperatureClock.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                // The spinner comes from the provider itself, not from the data arriving.
                refreshWithProgress(context);
                break;

        }


    }

    /**
     * Merges the views into what the placed widgets show; updateAppWidget would replace all of it.
     */
    private static void partiallyUpdate(Context context, RemoteViews remote) {
        // With no widget placed the id array is empty, and nothing is applied.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remote);
    }

    /**
     * Draws the saved background image through BitmapUtils.processBitmap with argument 2. A null
     * or empty saved value sets nothing, so a partial update leaves the current background in
     * place.
     */
    private void applyBackground(Context context, RemoteViews remote) {
        latestBackground = SharedPrefs.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (latestBackground != null && !latestBackground.equals("")) {
            remote.setImageViewBitmap(R.id.widget_background, BitmapUtils.processBitmap(BitmapUtils.loadBitmap(latestBackground), 2));
        }
    }

    /**
     * Runs on the system's widget updates. It restarts the refresh schedule, which requests new
     * data at once, and meanwhile draws whatever WeatherDataManager has cached. With no cache the
     * widget is left as it was.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //开启定时更新
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!updating) {
            WeatherDataManager widgetDataManager = WeatherDataManager.getInstance(context);
            WeatherSetModel data = widgetDataManager.getCachedData();
            if (data != null){
                renderWeather(context, 0, data);
            }
        }
    }

    /**
     * Runs when the first instance of this widget is placed; it logs the event and starts the
     * refresh cycle.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed. It stops the service and cancels the alarm, so no
     * refresh keeps running once no widget exists.
     */
    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        //取消AlarmManager定时任务
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }
    /**
     * Hides the refresh icon and shows the progress view at once; 5000 ms later a Timer thread
     * swaps them back. The delay is fixed and does not wait for the data request started by
     * schedulePeriodicRefresh.
     */
    private void refreshWithProgress(final Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdate(context, views);
                // Each click creates its own Timer, and cancelling it inside its single task ends
                // that Timer's thread.
                timer.cancel();
            }
        };
        //延迟5秒启动
        timer.schedule(task, 5000);
        // Pushed after the task is scheduled; the task changes the widget only five seconds later.
        partiallyUpdate(context, views);
    }
    //渲染天气数据
    public void renderWeather(Context context, int appWidgetId, WeatherSetModel data) {
        // Builds the whole widget from one WeatherSetModel, then replaces every placed instance
        // through updateAppWidget. It returns with nothing drawn when the data, its current model
        // or the global config is null. A temperature unit of 0 selects the plain temperature
        // getters; any other value selects the Fah getters.
        if (data == null)
            return;
        final WeatherModel current = data.getWeatherModel();
        if (current == null)
            return;
        updating = true;
        WeatherConfig widgetGlobalConfig = App.getInstance().getWeatherConfig();
        if (widgetGlobalConfig == null)
            return;
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        //显示天气内容，隐藏加载失败提示
        remote.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remote.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remote.setViewVisibility(R.id.loading_error, View.GONE);
        remote.setTextViewText(R.id.city, current.getCity());
        // The background is read again on each render, so a skin change is kept through full
        // redraws as well as partial ones.
        applyBackground(context, remote);
        // The large current temperature is drawn into a bitmap with FontUtils' typeface at this
        // pixel size, not set as text.
        int tempDimen = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        //加载当前天气数据
        remote.setImageViewResource(R.id.icon_weather, getWeatherIconRes(current.getWeatherIconID()));
        remote.setTextViewText(R.id.tv_dumidity, String.valueOf(current.getHumidity()));
        remote.setTextViewText(R.id.tv_uv, String.valueOf(current.getUvIndexValue()));
        if (widgetGlobalConfig.getTemperatureUnit() == 0) {
            remote.setTextViewText(R.id.tv_temp, String.valueOf(current.getRealFeelTemp()));
        } else {
            remote.setTextViewText(R.id.tv_temp, String.valueOf(current.getRealFeelTempFah()));
        }
        if (widgetGlobalConfig.getTemperatureUnit() == 0) {
            // The int cast truncates toward zero, so 21.7 shows as "21°" and -3.6 as "-3°".
            // Locale.ENGLISH keeps ASCII digits whatever the device locale.
            remote.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) current.getCurrentTemp()), FontUtils.getTypeface(), tempDimen, Color.WHITE));
        } else {
            remote.setImageViewBitmap(R.id.temp, BitmapUtils.renderText(context, String.format(Locale.ENGLISH, "%d°", (int) current.getCurrentTempFah()), FontUtils.getTypeface(), tempDimen, Color.WHITE));
        }
        // The helpers called here set their views on remote, as the final updateAppWidget below
        // replaces the whole view state.
        bindClickActions(context, remote);
        WeatherHoursModel hourlyData = data.getHoursModel();
        if (hourlyData != null && hourlyData.getHourWeatherList() != null) {
            //防止view累加
            remote.removeAllViews(R.id.ll_time_weather);
            List<WeatherModel> subList;
            // Shows at most the first three hourly entries: a list of 5 shows entries 0–2, and a
            // list of 2 shows both.
            if (hourlyData.getHourWeatherList().size() > 3) {
                subList = hourlyData.getHourWeatherList().subList(0, 3);
            } else {
                subList = hourlyData.getHourWeatherList();
            }
            for (int i = 0; i < subList.size(); i++) {
                WeatherModel model = subList.get(i);
                RemoteViews child = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                if (widgetGlobalConfig.getTemperatureUnit() == 0) {
                    child.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTemp()));
                } else {
                    child.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTempFah()));
                }
                // Follows the device's 12- or 24-hour setting, so 15:05 shows as "3:05" or
                // "15:05", in the entry's own time zone.
                String formatString = DateUtils.is12HourFormat() ? "h:mm" : "HH:mm";
                child.setTextViewText(R.id.item_week, DateUtils.formatTime(model.getDt(), formatString, model.getTimeZoneModel()));
                child.setImageViewResource(R.id.item_weather, getWeatherIconRes(model.getWeatherIconID()));
                remote.addView(R.id.ll_time_weather, child);
            }
        }

        //加载周数据
        WeatherDailyModel dailyData = data.getDailyModel();
        if (dailyData != null && dailyData.getWeathers() != null) {
            //防止view累加
            remote.removeAllViews(R.id.ll_week_weather);
            List<WeatherDailyModel.WeatherDailyInfo> subList;
            // Reads at most four daily entries. The first fills the main high and low texts, and
            // each later one adds a row to the week strip. With 7 days, day 0 sets tv_max and
            // tv_min, and days 1–3 become rows.
            if (dailyData.getWeathers().size() > 4) {
                subList = dailyData.getWeathers().subList(0, 4);
            } else {
                subList = dailyData.getWeathers();
            }

            for (int i = 0; i < subList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo model = subList.get(i);
                if (i == 0) {
                    if (widgetGlobalConfig.getTemperatureUnit() == 0) {
                        remote.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) model.getTempMax()));
                        remote.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) model.getTempMin()));
                    } else {
                        remote.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) model.getTempMaxFah()));
                        remote.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) model.getTempMinFah()));
                    }
                } else {
                    RemoteViews child = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (widgetGlobalConfig.getTemperatureUnit() == 0) {
                        // Row text is "max°/min°", so 25.9 and 14.2 give "25°/14°".
                        child.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) model.getTempMax(), (int) model.getTempMin()));
                    } else {
                        child.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) model.getTempMaxFah(), (int) model.getTempMinFah()));
                    }
                    child.setTextViewText(R.id.item_week, DateUtils.formatWeekDay(model.getDt()));
                    child.setImageViewResource(R.id.item_weather, getWeatherIconRes(model.getWeatherIconID()));
                    remote.addView(R.id.ll_week_weather, child);
                }
            }
        }
        // Unlike partiallyUpdate, this replaces the full layout of every instance of this
        // provider, so any view not set above goes back to the layout's default.
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, remote);

    }

    /**
     * Maps icon IDs 1–19 to drawables, and several IDs share one. Any other ID, including 0, falls
     * back to clear.
     */
    public int getWeatherIconRes(int identifier) {
        int resId = R.mipmap.clear;
        // IDs that share a drawable: 6–7, 8–9, 11–14 with 19, and 15 with 17–18; 16 alone maps to
        // the storm icon.
        switch (identifier) {
            case 1: {
                resId = R.mipmap.nt_clear;
            }
            break;
            case 2: {
                resId = R.mipmap.fewclouds;
            }
            break;
            case 3: {
                resId = R.mipmap.nt_fewclouds;
            }
            break;
            case 4: {
                resId = R.mipmap.scatteredclouds;
            }
            break;
            case 5: {
                resId = R.mipmap.nt_scatteredclouds;
            }
            break;
            case 6: {
                resId = R.mipmap.brokenclouds;
            }
            break;
            case 7: {
                resId = R.mipmap.brokenclouds;
            }
            break;
            case 8: {
                resId = R.mipmap.fog;
            }
            break;
            case 9: {
                resId = R.mipmap.fog;
            }
            break;
            case 10: {
                resId = R.mipmap.hazy;
            }
            break;
            case 11: {
                resId = R.mipmap.rain;
            }
            break;
            case 12: {
                resId = R.mipmap.rain;
            }
            break;
            case 13: {
                resId = R.mipmap.rain;
            }
            break;
            case 14: {
                resId = R.mipmap.rain;
            }
            break;
            case 15: {
                resId = R.mipmap.snow;
            }
            break;
            case 16: {
                resId = R.mipmap.tstorms;
            }
            break;
            case 17: {
                resId = R.mipmap.snow;
            }
            break;
            case 18: {
                resId = R.mipmap.snow;
            }
            break;
            case 19: {
                resId = R.mipmap.rain;
            }
            break;
        }
        return resId;
    }

    /**
     * Opens the main app's launcher activity in a new task, clearing anything above it. With no
     * launch intent, the resulting exception is printed and swallowed.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager packageMgr = context.getPackageManager();
            Intent launchIntent = packageMgr.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown while the main app is absent: the corner button shows the logo, and a click sends
     * CLICK_WIDGET to WeatherClientService.
     */
    public void showLogoButton(Context context, RemoteViews remote) {
        remote.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every getService here uses request code 0 with FLAG_UPDATE_CURRENT. Intent matching
            // compares actions, so different actions keep their PendingIntents apart, and only
            // calls with the same action share one.
            PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherTemperatureClock.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            remote.setOnClickPendingIntent(R.id.iv_setting, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown while the main app is installed: the corner button shows the settings icon, and a
     * click sends CLICK_SETTING to the service.
     */
    public void showSettingButton(Context context, RemoteViews remote) {
        remote.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherTemperatureClock.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT);
        remote.setOnClickPendingIntent(R.id.iv_setting, pi);
    }

    /**
     * Binds the whole content area to CLICK_WIDGET on the service; failures are printed and
     * swallowed.
     */
    public void bindContentClick(Context context, RemoteViews remote) {
        try {
            PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherTemperatureClock.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            remote.setOnClickPendingIntent(R.id.relativeLayout, pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same binding as bindContentClick, but any failure propagates to the caller.
     */
    public void bindContentClickPlain(Context context, RemoteViews remote) {
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherTemperatureClock.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
        remote.setOnClickPendingIntent(R.id.relativeLayout, pi);
    }

    /**
     * Chooses the corner-button and content-area bindings from whether the main app is installed.
     * The refresh icon's click goes to WeatherClientService, not straight to this provider's
     * CLICK_REFRESH case.
     */
    private void bindClickActions(Context context, RemoteViews remote) {
        if (!ContextHelper.isMainAppInstalled(context)) {
            showLogoButton(context, remote);
        } else {
            showSettingButton(context, remote);
        }

        if (!ContextHelper.isMainAppInstalled(context)) {
            bindContentClick(context, remote);
        } else {
            bindContentClickPlain(context, remote);
        }

        Intent it = new Intent(context, WeatherClientService.class);
        it.setAction("com.weather.widget.WeatherTemperatureClock.CLICK_REFRESH");
        PendingIntent contentPendingIntent = PendingIntent.getService(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        remote.setOnClickPendingIntent(R.id.iv_refresh, contentPendingIntent);
    }
}
