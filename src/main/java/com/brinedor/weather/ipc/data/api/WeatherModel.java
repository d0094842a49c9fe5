/*
 * Reads one weather JSON object into fixed fields, storing every temperature in °C and converting
 * to °F only when a Fah getter is called.
 */
package com.brinedor.weather.ipc.data.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weather at one time: now, or one of the coming hours. Temperatures come in °C.
 */
public class WeatherModel {

    private final String city;
    private final int weatherIconID;
    private final int humidity;
    private final int uvIndexValue;
    private final double currentTemp;
    private final int realFeelTemp;
    private final long dt;
    private final TimeZoneModel timeZoneModel;

    public WeatherModel(JSONObject json) throws JSONException {
        // The only optional key: a missing city gives an empty string, while any other missing key
        // throws JSONException.
        city = json.optString("city");
        weatherIconID = json.getInt("weatherIconID");
        humidity = json.getInt("humidity");
        uvIndexValue = json.getInt("uvIndexValue");
        currentTemp = json.getDouble("currentTemp");
        realFeelTemp = json.getInt("realFeelTemp");
        dt = json.getLong("dt");
        // The ID is not checked here; TimeZone.getTimeZone falls back to GMT for an ID it does not
        // know.
        timeZoneModel = new TimeZoneModel(json.getString("timeZone"));
    }

    /**
     * °C to °F.
     */
    static double toFahrenheit(double celsius) {
        // For example 21.9 °C gives 21.9 × 9 / 5 + 32 = 71.42 °F.
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getUvIndexValue() {
        return uvIndexValue;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public int getRealFeelTemp() {
        return realFeelTemp;
    }

    public int getRealFeelTempFah() {
        // Rounds to the nearest whole degree: 23 °C gives 73.4, so 73.
        return (int) Math.round(toFahrenheit(realFeelTemp));
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
