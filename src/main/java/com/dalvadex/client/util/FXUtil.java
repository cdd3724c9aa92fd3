package com.dalvadex.client.util;

import com.dalvadex.client.constant.Constants;
import com.dalvadex.client.core.FXMLDialog;

import java.text.DecimalFormat;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Small JavaFX helpers shared by the windows: placement of child windows, hand-off to the
 * application thread and number and time formats.
 */
public class FXUtil {

    /**
     * Opens a child window just below the main window strip at the top of the screen.
     */
    public static void resetChildWindowPosY(FXMLDialog dialog) {
        dialog.setY(Constants.CHILD_WINDOW_POS_Y);
    }

    /**
     * Always queues the runnable on the JavaFX application thread, even when called from it, so it
     * runs after the current event has been handled.
     */
    public static void runLaterOnApplicationThread(Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Grouped with commas and exactly scale decimals, e.g. scale 2 formats 1234.5 as "1,234.50".
     */
    public static DecimalFormat getDecimalFormatter(int scale) {
        return new DecimalFormat("#,##0" + decimals(scale));
    }

    /**
     * Exactly scale decimals without grouping, e.g. scale 2 formats 1234.5 as "1234.50".
     */
    public static DecimalFormat getDecimalFormatterWithoutComma(int scale) {
        return new DecimalFormat("0" + decimals(scale));
    }

    private static String decimals(int scale) {
        return scale > 0 ? "." + StringUtils.repeat('0', scale) : "";
    }

    /**
     * Epoch milliseconds as local date and time, e.g. "2024-06-03 14:55:00".
     */
    public static String getStringTime(Long time) {
        return new DateTime(time).toString("yyyy-MM-dd HH:mm:ss");
    }
}
