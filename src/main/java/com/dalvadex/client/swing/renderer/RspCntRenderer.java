/*
 * Renders response count cells as strings, with null shown as an empty string. The cell is
 * highlighted when the row has any responder or market RFQ count on the column's side. styleShow
 * maps to the model row and column, reads the TStructure row, and takes the call or put counts
 * only for the RSP_CNT column.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;

public class RspCntRenderer extends DefaultTableRenderer {
    public RspCntRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        String item = (String) value;
        if (item != null) {
            this.setText(item);
        } else {
            this.setText("");
        }
        // Model indices are used so the counts come from the right row after sorting or column
        // moves.
        int modelRow = table.convertRowIndexToModel(row);
        int modelCol = table.convertColumnIndexToModel(column);
        styleShow(modelRow, modelCol);
        return this;
    }

    private void styleShow(int modelRow, int modelCol) {
        TStructure ts = jtableModel.getRowAt(modelRow);
        // A model row with no TStructure keeps the base style untouched.
        if (ts == null)
            return;
        int rspRfqCount = 0;
        int marketRfqCount = 0;
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);
        // For any other column both counts stay at zero, so the background is never changed there.
        if (TStructureColumn.RSP_CNT.getColumnKey().equals(columnKey)) {
            if (isCall) {
                rspRfqCount = ts.callRspRfqCountProperty().get();
                marketRfqCount = ts.callMarketRfqCountProperty().get();
            } else {
                rspRfqCount = ts.putRspRfqCountProperty().get();
                marketRfqCount = ts.putMarketRfqCountProperty().get();
            }
        }
        // Either count being non-zero is enough, e.g. 0 responder RFQs and 2 market RFQs still
        // highlights the cell.
        if (rspRfqCount != 0 || marketRfqCount != 0) {
            setBackground(ColorStyle.COUNT_NOT_ZERO_COLOR);
        }
    }
}
