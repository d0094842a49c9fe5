/*
 * Parses one JSON forecast into the current weather, the hourly list and the daily list, and keeps
 * the text itself so the forecast can cross a process boundary. writeToParcel sends only that
 * text, and CREATOR parses it again on the other side, so both ends build their models from the
 * same JSON.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A whole forecast, built from the weather server's JSON: the current weather, the coming hours
 * and the coming days. It travels in a parcel as that JSON.
 */
public class WeatherSetModel implements Parcelable {

    /**
     * Kept unchanged so that writeToParcel can send exactly what was parsed.
     */
    private final String json;
    private final WeatherModel weatherModel;
    private final WeatherHoursModel hoursModel;
    private final WeatherDailyModel dailyModel;

    /**
     * Throws JSONException when the text is not an object, lacks weather, hours or daily, or has a
     * nested entry without a required field, so no half-built model is ever returned.
     */
    public WeatherSetModel(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        this.json = json;
        weatherModel = new WeatherModel(root.getJSONObject("weather"));
        hoursModel = new WeatherHoursModel(root.getJSONArray("hours"));
        dailyModel = new WeatherDailyModel(root.getJSONArray("daily"));
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel source) {
            try {
                // Rebuilds all three models from the text, so the receiving side does the full
                // parse again.
                return new WeatherSetModel(source.readString());
            } catch (JSONException e) {
                // Only parsed JSON is ever written.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
