/*
 * Renders position cells as plain strings and highlights them when today's position is non-zero.
 * After the base style and text are set, styleShow looks up the row's TStructure by model row. For
 * the POSITION column it reads today's long and short positions from the call or put side that the
 * table model reports for that column.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;

public class PosRenderer extends DefaultTableRenderer {
    public PosRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        String item = (String) value;
        if (item != null) {
            this.setText(item);
        } else {
            this.setText(null);
        }
        // View indices are mapped to model indices so that sorting or moved columns do not make
        // the lookup read the wrong row or column.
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
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);
        int longPositionToday = 0;
        int shortPositionToday = 0;
        // Columns other than POSITION keep both counts at zero and are never highlighted.
        if (TStructureColumn.POSITION.getColumnKey().equals(columnKey)) {
            if (isCall) {
                longPositionToday = ts.callLongPositionTodayProperty().get();
                shortPositionToday = ts.callShortPositionTodayProperty().get();
            } else {
                longPositionToday = ts.putLongPositionTodayProperty().get();
                shortPositionToday = ts.putShortPositionTodayProperty().get();
            }
        }
        // Only a non-zero count changes the background, e.g. long 0 and short 3 highlights the
        // cell. Otherwise the background set by initTableCellStyle stays.
        if (longPositionToday != 0 || shortPositionToday != 0) {
            setBackground(ColorStyle.COUNT_NOT_ZERO_COLOR);
        }
    }
}
