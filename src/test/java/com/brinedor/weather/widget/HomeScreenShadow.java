package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.BooleanSupplier;

/**
 * The home screen's part, which Robolectric lacks: it hands each full or partial update of the
 * provider on to every placed widget and keeps it as Android does, places widgets, and runs the
 * services that the widget starts.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {

    private ServiceController<WeatherClientService> service;
    /**
     * What Android keeps of the widget: the last full update, with the partial ones merged in.
     */
    private RemoteViews kept;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        kept = views;
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        if (kept == null) {
            kept = views;
        } else {
            kept.mergeRemoteViews(views);
        }
        for (int id : ids) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    /**
     * The widget as the home screen draws it anew from what Android keeps, as after a restart.
     */
    public View redrawn() {
        Application app = RuntimeEnvironment.getApplication();
        return kept.apply(app, new FrameLayout(app));
    }

    public static HomeScreenShadow get() {
        return (HomeScreenShadow) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Places one widget, as a user does, and gives the view that it shows.
     */
    public View placeWidget() {
        return getViewFor(createWidget(WidgetProvider.class, R.layout.weather_widget));
    }

    /**
     * Runs each service start so far in one service, as Android would, until none is left.
     */
    public void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Delivers what waits on the main thread until the condition holds, or the time is up.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (idle() && !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
