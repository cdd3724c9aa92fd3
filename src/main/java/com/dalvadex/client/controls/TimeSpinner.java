package com.dalvadex.client.controls;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Spinner for a time of day written as HH:mm:ss. It starts at the current time, and the arrows move
 * it by one minute, wrapping around midnight.
 */
public class TimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    public TimeSpinner() {
        SpinnerValueFactory<LocalTime> valueFactory = new SpinnerValueFactory<LocalTime>() {
            @Override
            public void decrement(int steps) {
                setValue(getValue().minusMinutes(steps));
            }

            @Override
            public void increment(int steps) {
                setValue(getValue().plusMinutes(steps));
            }
        };
        valueFactory.setConverter(new StringConverter<LocalTime>() {
            @Override
            public String toString(LocalTime time) {
                return time == null ? "" : FORMAT.format(time);
            }

            /**
             * Text that is not a valid HH:mm:ss time throws DateTimeParseException.
             */
            @Override
            public LocalTime fromString(String text) {
                return LocalTime.parse(text.trim(), FORMAT);
            }
        });
        valueFactory.setValue(LocalTime.now().truncatedTo(ChronoUnit.SECONDS));
        setValueFactory(valueFactory);
    }
}
