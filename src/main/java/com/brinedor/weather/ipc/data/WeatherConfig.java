package com.brinedor.weather.ipc.data;

/**
 * The widget's display settings.
 */
public class WeatherConfig {

    /**
     * 0 for °C, 1 for °F.
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
