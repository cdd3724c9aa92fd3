package com.dalvadex.client.controls;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Spinner value factories with a fixed number of decimals.
 */
public class SpinnerValueFactoryExtend {

    /**
     * Double factory that shows its value with exactly digits decimals and a dot, e.g. 2 digits show
     * 1.5 as "1.50". getDecimalFormat is the same format, so callers can compare editor text with a
     * value.
     */
    public static class DoubleSpinnerFactory extends SpinnerValueFactory.DoubleSpinnerValueFactory {

        private final DecimalFormat decimalFormat;

        public DoubleSpinnerFactory(double min, double max, double initialValue, double amountToStepBy, int digits) {
            super(min, max, initialValue, amountToStepBy);
            decimalFormat = new DecimalFormat(digits > 0 ? "0." + "0".repeat(digits) : "0",
                    DecimalFormatSymbols.getInstance(Locale.US));
            setConverter(new StringConverter<Double>() {
                @Override
                public String toString(Double value) {
                    return value == null ? "" : decimalFormat.format(value);
                }

                /**
                 * Text that is not a number throws NumberFormatException, so the spinner keeps its
                 * value.
                 */
                @Override
                public Double fromString(String text) {
                    return Double.valueOf(text.trim());
                }
            });
        }

        public DecimalFormat getDecimalFormat() {
            return decimalFormat;
        }
    }
}
