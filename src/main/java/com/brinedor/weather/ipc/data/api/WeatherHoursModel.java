/*
 * Parses each element of the hours array with the same WeatherModel as the current weather, so
 * every hour needs all the required fields and may leave out city.
 */
package com.brinedor.weather.ipc.data.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The coming hours, earliest first.
 */
public class WeatherHoursModel {

    private final List<WeatherModel> hourWeatherList = new ArrayList<>();

    public WeatherHoursModel(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            hourWeatherList.add(new WeatherModel(json.getJSONObject(i)));
        }
    }

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
