/*
 * Holds one alarm entry as two JavaFX properties, a long time and a String alarm text, exposed
 * through getter, setter and xxxProperty() accessors so that a binding made on a property sees
 * each later setter call.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 报警
 *
 */
public class AlarmProperty {
    private LongProperty time = new SimpleLongProperty();
    private StringProperty alarm = new SimpleStringProperty();

    public long getTime() {
        return time.get();
    }

    public LongProperty timeProperty() {
        return time;
    }

    public void setTime(long time) {
        this.time.set(time);
    }

    public String getAlarm() {
        return alarm.get();
    }

    public StringProperty alarmProperty() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm.set(alarm);
    }

    @Override
    public String toString() {
        // Concatenates the property objects themselves, so the text shows each property's own
        // toString rather than the bare value.
        return "AlarmProperty{" +
                "time=" + time +
                ", alarm=" + alarm +
                '}';
    }
}
