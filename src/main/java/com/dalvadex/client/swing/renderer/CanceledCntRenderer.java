/*
 * Renders an integer count cell of the TStructure table as centred text and colours it from the
 * row's call or put MM canceled count. getTableCellRendererComponent first applies the shared
 * striped or selected style from DefaultTableRenderer and sets the text. It then maps view indices
 * to model indices, so styleShow reads the underlying row even when the table is sorted or its
 * columns are moved.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

public class CanceledCntRenderer extends DefaultTableRenderer {

    /**
     * Supplies the canceled-count limit at or above which a cell turns black. It is read for every
     * styled cell, so a changed limit shows on the next repaint.
     */
    private ConfigManager configManager;

    public CanceledCntRenderer(TStructureJtableModel jtableModel, final ConfigManager configManager) {
        this.jtableModel = jtableModel;
        this.configManager = configManager;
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
        // Stays 0 for any column other than MM_CANCELED_CNT, which leaves the base background
        // untouched.
        Integer item = 0;
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);

        if (TStructureColumn.MM_CANCELED_CNT.getColumnKey().equals(columnKey)) {
            if (isCall) {
                item = ts.callMMCanceledCntProperty().get();
            } else {
                item = ts.putMMCanceledCntProperty().get();
            }
        }

        // Example with a limit of 5: a count of 5 or more paints black, a count from 1 to 4 paints
        // COUNT_NOT_ZERO_COLOR, and 0 keeps the row stripe.
        if (item != 0) {
            if(item >= configManager.getCanceledCountLimit()){
                this.setBackground(Color.BLACK);
            } else {
                this.setBackground(ColorStyle.COUNT_NOT_ZERO_COLOR);
            }
        }
        // The text colour follows the final background, so white text appears only on the black
        // limit colour.
        if (this.getBackground() == Color.BLACK) {
            this.setForeground(Color.WHITE);
        } else {
            this.setForeground(Color.BLACK);
        }

    }
}
