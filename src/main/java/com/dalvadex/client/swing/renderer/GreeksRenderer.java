/*
 * Renders nullable Double cells through a shared formatter that FormatUtil builds with argument 4.
 * Null and NaN give a blank cell. The base style from initTableCellStyle is applied first, and the
 * same component is returned for every cell.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

/**
 * Greeks渲染器
 */
public class GreeksRenderer extends DefaultTableRenderer {
    protected static DecimalFormat greeksDecimalFormat = FormatUtil.getDecimalFormatter(4);

    public GreeksRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        Double item = (Double) value;
        if (item != null && !item.isNaN()) {
            // BigDecimal.valueOf goes through Double.toString, so the formatter gets the shortest
            // decimal form of the double rather than its exact binary value.
            this.setText(greeksDecimalFormat.format(BigDecimal.valueOf(item)));
        } else {
            this.setText(null);
        }
        return this;
    }
}
