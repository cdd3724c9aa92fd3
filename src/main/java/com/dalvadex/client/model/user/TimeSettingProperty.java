package com.dalvadex.client.model.user;

import java.util.UUID;

/**
 * One time of day in a time setting table, such as "14:55:00". The uuid is fixed per row, so cells
 * can key their spinners by row even when two rows hold the same time.
 */
public class TimeSettingProperty {

    private final String uuid = UUID.randomUUID().toString();

    private String time;

    public TimeSettingProperty(String time) {
        this.time = time;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
