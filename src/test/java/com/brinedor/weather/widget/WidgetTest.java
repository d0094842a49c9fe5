/*
 * Drives the widget end to end under Robolectric. A local HTTP server answers every fetch with the
 * answer field, HomeScreenShadow places widgets and runs the services they start, and the tests
 * check views, started services and activities, broadcasts, alarms and preferences. Most tests
 * begin with showForecast, which places a widget and waits until the fetched city shows; later
 * steps change answer or the installed packages and check what the widget does.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.SharedPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * What the widget does, through the receivers, the service and the provider as the manifest joins
 * them, with the error paths that it rests on. Each test sets what its own weather server answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private static final String MAIN_APP = "com.brinedor.temperature.weather";
    /**
     * Prefix of the widget's click and skin actions; the tests append CLICK_SKIN, CLICK_SETTING or
     * CLICK_WIDGET.
     */
    private static final String ACTION = "com.weather.widget.WeatherTemperatureClock.";

    private Application app;
    private HomeScreenShadow home;
    /**
     * Written by the test thread and read by the server's handler thread, so volatile makes each
     * new answer and request count visible across threads.
     */
    private volatile String answer;
    private volatile int requests;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = HomeScreenShadow.get();
        // Binds loopback port 8765 for each test; stopServer frees the port so the next test can
        // bind it again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            requests++;
            // Read at request time, so setting answer between fetches changes what the next fetch
            // gets.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Always 200, even for a non-JSON body, so bad data gets past the response code check
            // and fails at parsing.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A forecast for the city at 2025-12-16 16:00 Shanghai time, with 5 hours and 7 days.
     */
    private static String forecast(String city) {
        // One template for the current weather and for each hour; the temperature and the time are
        // filled in for each use.
        String weather = "{\"city\":\"" + city + "\",\"weatherIconID\":2,\"humidity\":65,\"uvIndexValue\":3,"
                + "\"currentTemp\":%s,\"realFeelTemp\":23,\"dt\":%d,\"timeZone\":\"Asia/Shanghai\"}";
        StringJoiner hours = new StringJoiner(",", "[", "]");
        StringJoiner days = new StringJoiner(",", "[", "]");
        for (int i = 0; i < 7; i++) {
            // Hours stop at five while days go on to seven.
            if (i < 5) {
                // Hour i is (20 + i) °C at steps of one hour after the base time; the first is 20
                // °C, which is 68 °F.
                hours.add(String.format(Locale.ROOT, weather, 20 + i, 1765872000L + 3600 * (i + 1)));
            }
            // Day i has a high of 25.4 − i and a low of 15.2 − i, one day apart; Locale.ROOT keeps
            // the decimal point a dot under the zh-rCN qualifier too.
            days.add(String.format(Locale.ROOT, "{\"dt\":%d,\"tempMax\":%s,\"tempMin\":%s,\"weatherIconID\":11}",
                    1765872000L + 86400 * i, 25.4 - i, 15.2 - i));
        }
        return "{\"weather\":" + String.format(Locale.ROOT, weather, 21.9, 1765872000L)
                + ",\"hours\":" + hours + ",\"daily\":" + days + "}";
    }

    /**
     * Places a widget, runs the services that it starts and waits for the forecast to show.
     */
    private View showForecast(String city) throws InterruptedException {
        // Set before placing, because placing starts the first fetch.
        answer = forecast(city);
        View widget = home.placeWidget();
        home.runStartedServices();
        // await idles the main looper while it polls, so queued main-thread work such as the
        // widget update runs.
        assertTrue(HomeScreenShadow.await(() -> text(widget, R.id.city).equals(city), 10000));
        return widget;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void installMainApp() {
        // Adds the main app with a launcher activity, so the package lookup finds it and launching
        // it can resolve.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    private void installerSays(String action) {
        // Calls the receiver directly with the package URI that the installer would send, then
        // runs what the receiver posted.
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + MAIN_APP)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedService() {
        // Removes the next queued start; null means none is left.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    private String launchedPackage() {
        // Also removes what it reads, so two calls check two separate launches.
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void placedWidgetFetchesArmsTheAlarmAndDrawsTheCache() {
        answer = forecast("Hangzhou");
        // Fills the cache before any widget exists.
        assertNotNull(WeatherDataManager.getInstance(app).fetchWeather());
        View widget = home.placeWidget();
        // The city shows at once, before any service runs, so it comes from the cache.
        assertEquals("Hangzhou", text(widget, R.id.city));
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, startedService());
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The alarm targets the service directly with the periodic action, which onStartCommand
        // treats as a fetch request.
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, fired.getAction());
        assertEquals(WeatherClientService.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void fetchDrawsTheForecastInFahrenheitInTheUs() throws Exception {
        View widget = showForecast("Hangzhou");
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.icon_weather).getVisibility());
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        // In US units: 73 matches the real-feel 23 °C, which is 23 × 9 / 5 + 32 = 73.4, rounded.
        assertEquals("73", text(widget, R.id.tv_temp));
        assertEquals("65", text(widget, R.id.tv_dumidity));
        assertEquals("3", text(widget, R.id.tv_uv));
        // 77 and 59 come from 25.4 °C → 77.72 and 15.2 °C → 59.36 with the fraction cut off, not
        // rounded.
        assertEquals("77°", text(widget, R.id.tv_max));
        assertEquals("59°", text(widget, R.id.tv_min));
        ViewGroup hours = widget.findViewById(R.id.ll_time_weather);
        // Only three of the five hours show.
        assertEquals(3, hours.getChildCount());
        assertEquals("5:00", text(hours.getChildAt(0), R.id.item_week));
        assertEquals("68°", text(hours.getChildAt(0), R.id.item_temp));
        ViewGroup days = widget.findViewById(R.id.ll_week_weather);
        assertEquals(3, days.getChildCount());
        // The first day shown has 24.4 and 14.2 °C, day 1 of the JSON: 75.92 and 57.56, cut to 75
        // and 57.
        assertEquals("Wed", text(days.getChildAt(0), R.id.item_week));
        assertEquals("75°/57°", text(days.getChildAt(0), R.id.item_temp));

        // On a device the broadcast parcels the forecast.
        Parcel parcel = Parcel.obtain();
        // Writing and reading the extra runs writeToParcel and CREATOR, which parse the JSON text
        // again.
        parcel.writeParcelable(shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra("INTENT_KEY_DATA"), 0);
        parcel.setDataPosition(0);
        WeatherSetModel model = parcel.readParcelable(WeatherSetModel.class.getClassLoader(), WeatherSetModel.class);
        assertEquals("Hangzhou", model.getWeatherModel().getCity());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaShowsCelsiusAndTheDeviceSets24Hours() throws Exception {
        // Forces 24-hour time; the zh-rCN qualifier makes the locale metric, so temperatures are
        // in °C.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        View widget = showForecast("Hangzhou");
        // The 23 °C real feel is shown unconverted, and the high and low are cut as in °F: 25.4 to
        // 25 and 15.2 to 15.
        assertEquals("23", text(widget, R.id.tv_temp));
        assertEquals("25°", text(widget, R.id.tv_max));
        assertEquals("15°", text(widget, R.id.tv_min));
        ViewGroup hours = widget.findViewById(R.id.ll_time_weather);
        // The same first hour that shows as 5:00 in 12-hour form.
        assertEquals("17:00", text(hours.getChildAt(0), R.id.item_week));
        assertEquals("20°", text(hours.getChildAt(0), R.id.item_temp));
        // The first day shown, 24.4 and 14.2 °C, cut to 24 and 14.
        assertEquals("24°/14°", text(((ViewGroup) widget.findViewById(R.id.ll_week_weather)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void refreshButtonShowsTheSpinnerForFiveSecondsAndFetches() throws Exception {
        View widget = showForecast("Hangzhou");
        answer = forecast("Ningbo");
        widget.findViewById(R.id.iv_refresh).performClick();
        // Runs the CLICK_REFRESH start, which hands the action back to the provider.
        home.runStartedServices();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        // The spinner update did not replace what Android keeps, so a fresh draw still shows the
        // old city.
        assertEquals("Hangzhou", text(home.redrawn(), R.id.city));
        assertTrue(HomeScreenShadow.await(() -> text(widget, R.id.city).equals("Ningbo"), 10000));
        // Seven seconds leaves room beyond the five-second spinner.
        assertTrue(HomeScreenShadow.await(() -> widget.findViewById(R.id.progress).getVisibility() == View.GONE, 7000));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        // The new forecast did become the kept state.
        assertEquals("Ningbo", text(home.redrawn(), R.id.city));
    }

    @Test
    public void widgetTapOpensTheStorePageWithoutTheMainApp() throws Exception {
        showForecast("Hangzhou");
        // Clicks on a fresh draw, so the click intents must survive in the kept state.
        home.redrawn().findViewById(R.id.relativeLayout).performClick();
        home.runStartedServices();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Without the main app installed, the tap leads to its store page.
        assertEquals(Uri.parse("market://details?id=" + MAIN_APP), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withTheMainAppTheWidgetAndSettingsButtonLaunchIt() throws Exception {
        installMainApp();
        showForecast("Hangzhou");
        View widget = home.redrawn();
        widget.findViewById(R.id.relativeLayout).performClick();
        widget.findViewById(R.id.iv_setting).performClick();
        home.runStartedServices();
        // The widget tap and the settings button each launch the main app, in that order.
        assertEquals(MAIN_APP, launchedPackage());
        assertEquals(MAIN_APP, launchedPackage());
    }

    @Test
    public void skinBroadcastDrawsTheStoredImageHalved() throws Exception {
        answer = forecast("Hangzhou");
        WeatherDataManager.getInstance(app).fetchWeather();
        View widget = home.placeWidget();
        broadcast(ACTION + "CLICK_SKIN");
        // No skin path is stored yet, so CLICK_SKIN leaves the background empty.
        assertNull(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable());
        File skin = new File(app.getCacheDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(skin)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SharedPrefs.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", skin.getPath());
        broadcast(ACTION + "CLICK_SKIN");
        Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_background)).getDrawable()).getBitmap();
        // The 40 × 20 image shows as 20 × 10, which is what processBitmap gives with n of 2.
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
        // The skin update kept the forecast in place.
        assertEquals("Hangzhou", text(home.redrawn(), R.id.city));
        home.placeWidget();
        // A newly placed widget gets the skin from the kept state.
        assertNotNull(((ImageView) home.redrawn().findViewById(R.id.widget_background)).getDrawable());
    }

    @Test
    public void mainAppInstallShowsSettingsLaunchesItAndArmsTheRefresh() {
        View widget = home.placeWidget();
        // Drops the fetch start caused by placing, so the next check sees only what the install
        // causes.
        shadowOf(app).clearStartedServices();
        installMainApp();
        // The first install launches the main app and starts a fetch.
        installerSays(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(MAIN_APP, launchedPackage());
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, startedService());
        widget.findViewById(R.id.iv_setting).performClick();
        assertEquals(ACTION + "CLICK_SETTING", startedService());
        // A remove and a second add, with the package still present, launch nothing and start
        // nothing.
        installerSays(Intent.ACTION_PACKAGE_REMOVED);
        installerSays(Intent.ACTION_PACKAGE_ADDED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(startedService());
        // The settings button still leads to CLICK_SETTING after a fresh draw.
        home.redrawn().findViewById(R.id.iv_setting).performClick();
        assertEquals(ACTION + "CLICK_SETTING", startedService());
    }

    @Test
    public void mainAppRemovalShowsTheLogo() throws Exception {
        installMainApp();
        View widget = showForecast("Hangzhou");
        // Removed from the package manager first, so the receiver finds the app gone.
        shadowOf(app.getPackageManager()).removePackage(MAIN_APP);
        installerSays(Intent.ACTION_PACKAGE_REMOVED);
        widget = home.redrawn();
        assertEquals("Hangzhou", text(widget, R.id.city));
        widget.findViewById(R.id.iv_setting).performClick();
        // With the main app gone, the settings spot now sends CLICK_WIDGET.
        assertEquals(ACTION + "CLICK_WIDGET", startedService());
    }

    @Test
    public void screenOnRefreshesWithTheSpinnerAtMostOncePerTenMinutes() throws Exception {
        View widget = showForecast("Hangzhou");
        // Reaches the screen receiver that the service registered in onCreate, and that service
        // was created by showForecast.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, startedService());
        broadcast(Intent.ACTION_SCREEN_ON);
        // A second screen-on within ten minutes starts no fetch.
        assertNull(startedService());
        // Moves the last screen-on time 11 minutes back, past the ten-minute limit.
        SharedPrefs.putLong(app, "screen_on", System.currentTimeMillis() - 11 * 60 * 1000);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, startedService());
    }

    @Test
    public void periodicBroadcastStartsAFetchOnlyWhileAWidgetIsPlaced() {
        // With no widget placed, the periodic broadcast starts nothing.
        broadcast(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
        assertNull(startedService());
        home.placeWidget();
        shadowOf(app).clearStartedServices();
        broadcast(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, startedService());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        int id = home.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Sends the disable broadcast straight to the provider, as Android does when the last
        // widget is removed.
        home.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void badJsonOrADownServerKeepsTheLastGoodForecast() throws Exception {
        answer = forecast("Hangzhou");
        // The first request caches Hangzhou.
        WeatherDataManager.getInstance(app).fetchWeather();
        View widget = home.placeWidget();
        shadowOf(app).clearStartedServices();
        answer = "<html>busy</html>";
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_WEATHER_DAT);
        home.runStartedServices();
        // The second request got the HTML, which fails to parse, so nothing is cached or
        // broadcast.
        assertTrue(HomeScreenShadow.await(() -> requests == 2, 5000));
        // From here the fetch fails with an IOException instead.
        server.stop(0);
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_WEATHER_DAT);
        home.runStartedServices();
        // Waits the whole second: neither failed fetch may send an update broadcast.
        assertFalse(HomeScreenShadow.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 1000));
        assertEquals("Hangzhou", text(widget, R.id.city));
        // A new widget still draws the cached Hangzhou.
        assertEquals("Hangzhou", text(home.placeWidget(), R.id.city));
    }

}
