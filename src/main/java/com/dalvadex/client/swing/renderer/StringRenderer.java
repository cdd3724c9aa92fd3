/*
 * Shows String cell values as they are on top of the base style from initTableCellStyle, with null
 * giving a blank cell.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;

public class StringRenderer extends DefaultTableRenderer {
    public StringRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // Non-String values fail this cast with a ClassCastException rather than being converted
        // with toString.
        String item = (String) value;
        if (item != null) {
            this.setText(item);
        } else {
            this.setText(null);
        }
        return this;
    }
}
