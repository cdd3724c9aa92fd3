/*
 * Base renderer for the TStructure table. It gives every cell centred text and a background that
 * is either the selection colour or one of two colours alternating by view row. Subclasses call
 * initTableCellStyle first and then override the background where their data calls for it.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultTableRenderer extends DefaultTableCellRenderer {
    /**
     * Set by each subclass constructor, which reads rows, column keys and the call or put side
     * through it.
     */
    protected TStructureJtableModel jtableModel;

    public void initTableCellStyle(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        defaultStyle(this, row, isSelected);
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setVerticalAlignment(SwingConstants.CENTER);
    }

    /**
     * Uses the view row, so the stripes stay in order when the table is sorted. Rows 0, 2, 4 and
     * so on get ROW_ODD, and rows 1, 3 and so on get ROW_EVEN.
     */
    public void defaultStyle(Component component, int row, boolean isSelected) {
        if (isSelected) {
            component.setBackground(ColorStyle.SELECTED);
        } else if (row % 2 == 0) {
            component.setBackground(ColorStyle.ROW_ODD);
        } else {
            component.setBackground(ColorStyle.ROW_EVEN);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // Styles first, then delegates to the Swing default renderer to set the text from value.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
