/*
 * Renders a price fluctuation percentage. Nullable Double values go through the formatter
 * FormatUtil builds with argument 2, get a "%" suffix, and are coloured green when negative and
 * red otherwise.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

/**
 * 价格波动率比例
 */
public class PriceFluctuationZeroRenderer extends DefaultTableRenderer {
    public static final DecimalFormat decimalFormat = FormatUtil.getDecimalFormatter(2);

    public PriceFluctuationZeroRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        Double item = (Double) value;
        // Null and NaN show an empty string and return before any colour is set, so they keep the
        // base style's foreground.
        if (item == null || item.isNaN()) {
            this.setText("");
            return this;
        }
        // The value is not scaled, so 1.5 is shown as 1.5 percent, not 150.
        this.setText(decimalFormat.format(BigDecimal.valueOf(item)) + "%");
        // Zero counts as non-negative and is shown in red.
        if (item < 0) {
            this.setForeground(ColorStyle.GREEN_COLOR);
        } else {
            this.setForeground(Color.RED);
        }
        return this;
    }
}
