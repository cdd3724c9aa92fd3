/*
 * Shows Integer size cells through the formatter FormatUtil builds with argument 0. Null and zero
 * values are both blanked, so an empty size and a zero size look the same.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

/**
 * Integer格式化
 */
public class IntegerSizeRenderer extends DefaultTableRenderer {
    private static final DecimalFormat volumeDecimalFormat = FormatUtil.getDecimalFormatter(0);

    public IntegerSizeRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // The cell value must be an Integer or null; any other type fails this cast with a
        // ClassCastException.
        Integer item = (Integer) value;
        if (item != null && !Double.isNaN(item)) {
            // Zero takes the same blank path as null, so only non-zero sizes such as 1500 reach
            // the formatter.
            if (item != 0)
                this.setText(volumeDecimalFormat.format(BigDecimal.valueOf(item)));
            else
                this.setText(null);
        } else {
            this.setText(null);
        }
        return this;
    }
}
