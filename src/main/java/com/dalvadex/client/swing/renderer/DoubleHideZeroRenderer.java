/*
 * Renders a Double cell as a whole number with the base striped style. The cell stays blank when
 * the value is null, NaN or zero.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

public class DoubleHideZeroRenderer extends DefaultTableRenderer {

    /**
     * One formatter with zero fraction digits, built by FormatUtil and shared by every instance.
     * DecimalFormat is not thread-safe, so it must only be used from the Swing event thread.
     */
    public static final DecimalFormat volumeDecimalFormat = FormatUtil.getDecimalFormatter(0);

    public DoubleHideZeroRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // 设置单元格中的数据
        Double item = (Double) value;

        // Null, NaN and 0.0 show blank.
        if (item != null && !Double.isNaN(item) && item.doubleValue() != 0) {
            // BigDecimal.valueOf starts from the double's shortest decimal string, so the
            // formatter sees that decimal rather than the binary expansion of the double.
            this.setText(volumeDecimalFormat.format(BigDecimal.valueOf(item)));
        } else {
            this.setText(null);
        }
        return this;
    }
}
