package com.dalvadex.client.core;

import lombok.Data;

/**
 * Saved state of one open window, written as one JSON line to GuiPreference.txt and inside a
 * workspace. windowName is a StageWindow name and param the window's own JSON parameters. The
 * width is kept under the name "with". Geometry left unset stays NaN and is then not applied.
 */
@Data
public class WindowPreference {

    private String windowName;

    private String param;

    private double x = Double.NaN;

    private double y = Double.NaN;

    private double with = Double.NaN;

    private double height = Double.NaN;

    private boolean iconified;

    private StringBuilder columns;
}
