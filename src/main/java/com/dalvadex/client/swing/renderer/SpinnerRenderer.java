/*
 * Renders numeric cells with one shared spinner whose arrow buttons are removed by MyUI. For each
 * non-null value whose model row has a TStructure, it loads the value into the spinner. When
 * painting the TRADED_CNT_CONTACT column, it asks TradedCntRenderer for a colour and applies it to
 * that renderer's cached MM_TRADED_CNT cell on the same model row and side. The spinner's text
 * field then gets defaultStyle for the view row and selection state, and the spinner itself is
 * returned.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSpinnerUI;

//表格的数字输入框不显示上下按钮
public class SpinnerRenderer extends DefaultTableRenderer {
    /**
     * A single spinner serves every cell, so each call must set its value and style before
     * returning it.
     */
    private JSpinner spinner = new JSpinner();

    public SpinnerRenderer(TStructureJtableModel jtableModel, int digits) {
        this.jtableModel = jtableModel;
        SwingUtils.initSpinnerDigits(spinner, digits);
        // The button-less UI is installed once here, and the editor's text field is centred once
        // as well.
        spinner.setUI(new MyUI());
        JSpinner.DefaultEditor comp = (JSpinner.DefaultEditor) spinner.getEditor();
        JFormattedTextField textField = comp.getTextField();
        textField.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null)
            return null;
        int modelRow = table.convertRowIndexToModel(row);
        TStructure ts = jtableModel.getRowAt(modelRow);
        if (ts == null) {
            return null;
        }
        spinner.setValue(value);
        // The table's identity hash is the key into TradedCntRenderer's per-table cell cache.
        int tableKey = System.identityHashCode(table);
        int modelCol = table.convertColumnIndexToModel(column);
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);
        //当前为TRADED_CNT_CONTACT列时，同步更新同一行MM_TRADED_CNT列单元格的格式
        if (TStructureColumn.TRADED_CNT_CONTACT.getColumnKey().equals(columnKey)) {
            // The colour is computed whether or not an MM_TRADED_CNT cell is cached, and applied
            // only when one is found.
            Color style = TradedCntRenderer.makeTrdCntStyle(tableKey, ts, isCall);
            //修改MM_TRADED_CNT的单元格格式
            Component tableCell = TradedCntRenderer.cells.computeIfAbsent(tableKey, k -> HashBasedTable.create()).get(modelRow, TradedCntRenderer.genCellColumnKey(TStructureColumn.MM_TRADED_CNT.getColumnKey(), isCall));
            if (tableCell != null) {
                TradedCntRenderer.setStyle(tableCell, style);
            }
        }
        // defaultStyle receives the view row, not the model row. initTableCellStyle is not called
        // in this renderer, and the base-class component itself is never returned.
        defaultStyle(((JSpinner.DefaultEditor) spinner.getEditor()).getTextField(), row, isSelected);
        return spinner;
    }

    public static class MyUI extends BasicSpinnerUI {
        @Override
        protected Component createNextButton() {
            return null;
        }

        @Override
        protected Component createPreviousButton() {
            return null;
        }
    }
}
