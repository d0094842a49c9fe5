/*
 * Turns the daily JSON array into one WeatherDailyInfo per entry, in array order, each with a
 * time, a high and a low in °C and an icon ID. The °F getters convert through
 * WeatherModel.toFahrenheit on each call.
 */
package com.brinedor.weather.ipc.data.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The coming days, today first. Temperatures come in °C.
 */
public class WeatherDailyModel {

    private final List<WeatherDailyInfo> weathers = new ArrayList<>();

    /**
     * One entry without dt, tempMax, tempMin or weatherIconID fails the whole array; an empty
     * array gives an empty list.
     */
    public WeatherDailyModel(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            weathers.add(new WeatherDailyInfo(json.getJSONObject(i)));
        }
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(JSONObject json) throws JSONException {
            dt = json.getLong("dt");
            tempMax = json.getDouble("tempMax");
            tempMin = json.getDouble("tempMin");
            weatherIconID = json.getInt("weatherIconID");
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        /**
         * Converted on each call and not rounded: a tempMax of 25.4 gives 25.4 × 9 / 5 + 32 =
         * 77.72.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
