/*
 * Colour and font constants for tables. The long and short backgrounds are given both as JavaFX
 * CSS strings and as AWT Colors decoded from the same hex values, along with row, selection and
 * header colours.
 */
package com.dalvadex.client.controls;

import java.awt.Color;
import java.awt.Font;

public class ColorStyle {
    public final static String LONG_BC = "#FFCECE";
    public final static String SHORT_BC = "#CCFDBC";
    public final static String LONG = "-fx-background-color:#FFCECE;-fx-border-width:0.3;";
    public final static String SHORT = "-fx-background-color:#CCFDBC;-fx-border-width:0.3;";
    public final static Color LONG_COLOR = Color.decode(LONG_BC);
    public final static Color SHORT_COLOR = Color.decode(SHORT_BC);

    public final static Color COUNT_NOT_ZERO_COLOR = Color.lightGray;
    public final static Color GREEN_COLOR = Color.decode("#008200");

    /**
     * Odd rows are white and even rows a slightly darker grey, for alternating table rows.
     */
    public final static Color ROW_ODD = new Color(255, 255, 255);
    public final static Color ROW_EVEN = new Color(249, 249, 249);
    public final static Color SELECTED = new Color(209, 238, 238);
    public final static Font  TABLE_HEADER = new Font("Microsoft YaHei", Font.BOLD, 11);

    public final static Color  HEADER_QUOTE = new Color(209, 238, 238);//#D1EEEE
    public final static Color  HEADER_EE = new Color(237, 172, 167); //#EDACA7
    public final static Color  HEADER_RESPONDER = new Color(255, 228, 181);//#FFE4B5

}
