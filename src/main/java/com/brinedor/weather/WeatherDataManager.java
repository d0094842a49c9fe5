package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.SharedPrefs;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the forecast from the weather server and keeps the last good one.
 */
public class WeatherDataManager {

    private static final String TAG = "WeatherDataManager";
    private static final String KEY_CACHE = "KEY_WEATHER_CACHE";

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * Holds no state of its own beyond the application context, so each call may make a new one.
     */
    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * The last forecast that parsed, or null when none is cached.
     */
    public WeatherSetModel getCachedData() {
        String json = SharedPrefs.getString(context, KEY_CACHE, null);
        if (json == null) {
            return null;
        }
        try {
            return new WeatherSetModel(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Blocks on the network: call it off the main thread. Caches the answer only when it parses.
     *
     * @return the new forecast, or null when the server can't be reached or sends bad data
     */
    public WeatherSetModel fetchWeather() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.weather_url)).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
            }
            String text = json.toString();
            WeatherSetModel model = new WeatherSetModel(text);
            SharedPrefs.putString(context, KEY_CACHE, text);
            return model;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "fetch failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
