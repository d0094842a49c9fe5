package com.brinedor.weather.ipc.data.api;

import java.util.TimeZone;

/**
 * A forecast's time zone, by its ID, such as "Asia/Shanghai".
 */
public class TimeZoneModel {

    private final String id;

    public TimeZoneModel(String id) {
        this.id = id;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(id);
    }
}
