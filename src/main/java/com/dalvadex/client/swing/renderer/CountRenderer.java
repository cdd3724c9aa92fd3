/*
 * Renders integer cells for net position, RFQ count and total position, showing the number and
 * colouring the cell by its sign or by whether it is non-zero. After the base style and the text
 * are set, view indices are converted to model indices. styleShow then reads the TStructure row
 * for that column and picks the call or put property from the model column.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;

public class CountRenderer extends DefaultTableRenderer {
    public CountRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // 设置单元格中的数据
        Integer item = (Integer) value;

        if (item != null && !Double.isNaN(item)) {
            this.setText(String.valueOf(item));
        } else {
            this.setText(null);
        }
        // 样式显示
        int modelRow = table.convertRowIndexToModel(row);
        int modelCol = table.convertColumnIndexToModel(column);
        styleShow(modelRow, modelCol);

        return this;
    }

    private void styleShow(int modelRow, int modelCol) {
        TStructure ts = jtableModel.getRowAt(modelRow);
        if (ts == null) {
            return;
        }
        // Defaults to 0 with isPos false, so any column not matched below keeps its base
        // background.
        Integer item = 0;
        boolean isPos = false;
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);

        // Position columns are coloured by direction, not by magnitude.
        if (TStructureColumn.NET_POSITION.getColumnKey().equals(columnKey)) {
            if (isCall) {
                item = ts.callNetPositionProperty().get();
            } else {
                item = ts.putNetPositionProperty().get();
            }
            isPos = true;
        } else if (TStructureColumn.RFQ_CNT.getColumnKey().equals(columnKey)) {
            if (isCall) {
                item = ts.callRfqCntProperty().get();
            } else {
                item = ts.putRfqCntProperty().get();
            }
            isPos = false;
        } else if (TStructureColumn.TOT_POS.getColumnKey().equals(columnKey)) {
            // TOT_POS holds one value per row, so the call or put side is not consulted.
            item = ts.getTotPos();
            isPos = true;
        }

        // Example: a net position of -3 paints SHORT_COLOR and +3 paints LONG_COLOR. An RFQ count
        // of -3 paints COUNT_NOT_ZERO_COLOR, because counts only test for non-zero. A zero in any
        // of these columns keeps the row stripe.
        if (isPos) {
            if (item > 0) {
                this.setBackground(ColorStyle.LONG_COLOR);
            } else if (item < 0) {
                this.setBackground(ColorStyle.SHORT_COLOR);
            }
        } else {
            if (item != 0) {
                this.setBackground(ColorStyle.COUNT_NOT_ZERO_COLOR);
            }
        }

    }
}
