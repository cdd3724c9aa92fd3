/*
 * Formats quote width cells with the formatter FormatUtil builds with argument 0. When painting
 * the QUOTE_W_TK column, it also restyles the cached EX_REQ_Q and EX_REQ_R cells for the same
 * model row and call or put side. Those cells live in ExchangeReqRenderer's static cache, keyed by
 * table identity, then by model row and a key from ExchangeReqRenderer.genCellColumnKey. The
 * restyle therefore only reaches cells that are already in that cache.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

public class QuoteWidthRenderer extends DefaultTableRenderer {
    public static final DecimalFormat volumeDecimalFormat = FormatUtil.getDecimalFormatter(0);

    public QuoteWidthRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        Double item = (Double) value;
        if (item != null && !item.isNaN()) {
            this.setText(volumeDecimalFormat.format(BigDecimal.valueOf(item)));
        } else {
            this.setText(null);
        }
        // System.identityHashCode of the JTable keys the shared caches, so separate tables keep
        // separate cell entries.
        int tableKey = System.identityHashCode(table);
        int modelCol = table.convertColumnIndexToModel(column);
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);
        int modelRow = table.convertRowIndexToModel(row);
        TStructure ts = jtableModel.getRowAt(modelRow);
        //更新EX_REQ_Q和EX_REQ_R列的单元格格式
        if (TStructureColumn.QUOTE_W_TK.getColumnKey().equals(columnKey)) {
            setExchangReqStyle(tableKey, ts, modelRow, TStructureColumn.EX_REQ_Q, isCall);
            setExchangReqStyle(tableKey, ts, modelRow, TStructureColumn.EX_REQ_R, isCall);
        }
        return this;
    }

    /**
     * computeIfAbsent creates an empty Guava table the first time a table key is seen. A null cell
     * means that column has no cached component for this row yet, and nothing is restyled.
     */
    private void setExchangReqStyle(int tableKey, TStructure ts, int modelRow, TStructureColumn column, boolean isCall) {
        Table<Integer, String, Component> cellTable = ExchangeReqRenderer.cells.computeIfAbsent(tableKey, k -> HashBasedTable.create());
        Component cell = cellTable.get(modelRow, ExchangeReqRenderer.genCellColumnKey(column.getColumnKey(), isCall));
        if (cell != null) {
            //修改该列已缓存单元格的格式
            ExchangeReqRenderer.getExchangeReqStyle(tableKey, cell, ts, column.getColumnKey(), isCall);
        }
    }
}
