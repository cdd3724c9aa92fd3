/*
 * Renders price cells of the TStructure table at the instrument's price scale and detects changes
 * in bid and ask prices between paints. For BID_PRICE and ASK_PRICE, each render compares the
 * value with the last one stored for that table, model row and model column in the static items
 * map. On a change it recomputes the theoretical-price style of the Q and EE bid and ask cells in
 * the same row. Those cells are found through the components TheoPriceRenderer has registered, so
 * they are restyled only after TheoPriceRenderer has rendered them.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dalvadex.client.controller.tgraph.TgraphControl;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;

public class DoublePriceRenderer extends DefaultTableRenderer {

    /**
     * 每个表格上次渲染的价格，key 为表格的 identityHashCode，用于判断价格是否变化
     */
    public static final Map<Integer, Table<Integer, Integer, Double>> items = new ConcurrentHashMap<>();

    public DoublePriceRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);

        // 设置单元格中的数据
        Double item = (Double) value;

        int modelCol = table.convertColumnIndexToModel(column);
        String columnKey = jtableModel.getColumnKey(modelCol);
        // The model row and model column identify the cell in items, so the stored previous price
        // follows its data when the view is sorted.
        int modelRow = table.convertRowIndexToModel(row);
        TStructure tStructure = jtableModel.getRowAt(modelRow);
        // Rows the model cannot supply return with only the base style applied.
        if (tStructure == null) {
            return this;
        }
        boolean isCall = jtableModel.isCall(modelCol);
        // Prices that TgraphControl.validPrice rejects show blank text.
        if (TgraphControl.validPrice(item)) {
            DecimalFormat decimalFormat = null;
            // The scale always comes from the call product, for call and put columns alike.
            // Without instrument data the plain Double string is shown.
            ProductDataDto productData = InstrumentManager.getInstrument(tStructure.getCallProductId());
            if (productData != null) {
                int digits = productData.getPriceScale();

                // Example with a price scale of 2: THEO_MID shows 3 decimals. THEO_BID passes
                // through NumberUtil.floor and THEO_ASK through NumberUtil.ceil at 2 digits before
                // formatting.
                if (TStructureColumn.THEO_MID.getColumnKey().equals(columnKey)) {
                    digits = digits +1;
                } else if (TStructureColumn.THEO_BID.getColumnKey().equals(columnKey)) {
                    item = NumberUtil.floor(item, digits);
                } else if (TStructureColumn.THEO_ASK.getColumnKey().equals(columnKey)) {
                    item = NumberUtil.ceil(item, digits);
                }
                decimalFormat = FormatUtil.getDecimalFormatter(digits);
            }

            if (decimalFormat != null) {
                this.setText(decimalFormat.format(BigDecimal.valueOf(item)));
            } else {
                this.setText(String.valueOf(item));
            }
        } else {
            this.setText(null);
        }

        // Change detection runs only for the bid and ask columns, and only after the text has been
        // set.
        if (TStructureColumn.BID_PRICE.getColumnKey().equals(columnKey) || TStructureColumn.ASK_PRICE.getColumnKey().equals(columnKey)) {
            boolean flow = false;
            // Tables are told apart by their identity hash, so tables that share this renderer
            // keep separate histories. This class never removes entries.
            int tableKey = System.identityHashCode(table);
            // 闪动
            Table<Integer, Integer, Double> itemTable = items.computeIfAbsent(tableKey, k -> HashBasedTable.create());
            Double old = itemTable.get(modelRow, modelCol);
            boolean oldValid = TgraphControl.validPrice(old);
            boolean newValid = TgraphControl.validPrice(item);

            // A change is a price appearing, a price disappearing, or a price moving by more than
            // 1e-08. For example, 10.5 to 10.5000000001 is no change, while 10.5 to 10.55 is.
            if (!oldValid && newValid || oldValid && !newValid) {
                flow = true;
            } else if (oldValid && Math.abs(old - item) > 1e-08) {
                flow = true;
            }
            // Stored even when the price is invalid, so the next price is compared against that
            // stored value.
            itemTable.put(modelRow, modelCol, item);

            if (flow) {
                if (TStructureColumn.BID_PRICE.getColumnKey().equals(columnKey) || TStructureColumn.ASK_PRICE.getColumnKey().equals(columnKey)) {
                    // theo model 更新Q RESPONDER相关单元格理论线下单指标提示样式
                    Table<Integer, String, Component> cellTable = TheoPriceRenderer.cells.computeIfAbsent(tableKey, k -> HashBasedTable.create());
                    setCellStyle(tStructure, isCall, cellTable, modelRow, TStructureColumn.Q_BID_PRICE);
                    setCellStyle(tStructure, isCall, cellTable, modelRow, TStructureColumn.Q_ASK_PRICE);
                    setCellStyle(tStructure, isCall, cellTable, modelRow, TStructureColumn.EE_BID_PX);
                    setCellStyle(tStructure, isCall, cellTable, modelRow, TStructureColumn.EE_ASK_PX);
                }
            }
        }
        return this;
    }

    /**
     * Recomputes the theoretical style for one sibling column on the same side and row. The style
     * is applied to the component TheoPriceRenderer last registered under that row and key. If
     * that cell has not been rendered yet, nothing happens.
     */
    private void setCellStyle(TStructure tStructure, boolean isCall, Table<Integer, String, Component> cellTable, int modelRow, TStructureColumn tStructureColumn) {
        Color style = TheoPriceRenderer.makeTheoStyle(tStructure, tStructureColumn.getColumnKey(), isCall);
        Component cell = cellTable.get(modelRow, TheoPriceRenderer.genCellColumnKey(tStructureColumn.getColumnKey(), isCall));
        if (cell != null) {
            TheoPriceRenderer.setStyle(cell, style);
        }
    }

}
