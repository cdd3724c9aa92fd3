/*
 * Renders the exchange requirement text cells EX_REQ_Q and EX_REQ_R and paints a cell red when
 * that side's quote width breaks the exchange width limit that applies to the instrument. Three
 * static maps are keyed by the table's identity hash. Two hold the ITM and OTM required product
 * ids per put or call side; they are read here but not filled by this class. The third holds the
 * rendered cell components by model row and column key, so getExchangeReqStyle can also be called
 * with a stored cell. Styling is skipped until both required maps exist for the table.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.common.messages.PutOrCall;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;

public class ExchangeReqRenderer extends DefaultTableRenderer {

    public static final Map<Integer, Map<PutOrCall, Set<String>>> itmRequiredMaps = new ConcurrentHashMap<>();
    public static final Map<Integer, Map<PutOrCall, Set<String>>> otmRequiredMaps = new ConcurrentHashMap<>();
    /**
     * Each entry maps a model row and a key from genCellColumnKey to the last component rendered
     * for that cell.
     */
    public static Map<Integer, Table<Integer, String, Component>> cells = new ConcurrentHashMap<>();

    public ExchangeReqRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        // 设置单元格中的数据
        String item = (String) value;

        int tableKey = System.identityHashCode(table);
        int modelCol = table.convertColumnIndexToModel(column);
        String columnKey = jtableModel.getColumnKey(modelCol);
        boolean isCall = jtableModel.isCall(modelCol);

        int modelRow = table.convertRowIndexToModel(row);
        // getExchangeReqStyle reads this row whenever both required maps exist for the table, so
        // the model must supply a row in that case.
        TStructure ts = jtableModel.getRowAt(modelRow);

        if (item != null) {
            this.setText(item);
            // Only cells with text are registered and styled. A null value leaves the base style
            // and any earlier registration in place.
            cells.computeIfAbsent(tableKey, k -> HashBasedTable.create()).put(modelRow, genCellColumnKey(columnKey, isCall), this);
            getExchangeReqStyle(tableKey, this, ts, columnKey, isCall);
        } else {
            this.setText(null);
        }
        return this;
    }

    /**
     * Example: a column key k gives k_1 for a call cell and k_0 for a put cell, so the call and
     * put cells of one column stay distinct.
     */
    public static String genCellColumnKey(String columnKey, boolean isCall) {
        return columnKey + "_" + (isCall ? 1 : 0);
    }

    /**
     * Picks the style by column. EX_REQ_Q checks products that are in either required set against
     * the quote exchange width. EX_REQ_R checks products in neither set against the Rsp exchange
     * width.
     */
    public static void getExchangeReqStyle(int tableKey, Component tableCell, TStructure ts, String columnKey, boolean isCall) {
        if (tableCell == null) {
            return;
        }
        Color style = null;
        Map<PutOrCall, Set<String>> itmRequiredMap = itmRequiredMaps.get(tableKey);
        Map<PutOrCall, Set<String>> otmRequiredMap = otmRequiredMaps.get(tableKey);
        if (itmRequiredMap != null && otmRequiredMap != null) {
            // computeIfAbsent writes empty sets into the shared maps, so a side with no entry is
            // treated as holding no products.
            Set<String> callItmSet = itmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>());
            Set<String> callOtmSet = otmRequiredMap.computeIfAbsent(PutOrCall.CALL, k -> new HashSet<>());
            Set<String> putItmSet = itmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>());
            Set<String> putOtmSet = otmRequiredMap.computeIfAbsent(PutOrCall.PUT, k -> new HashSet<>());
            if (TStructureColumn.EX_REQ_Q.getColumnKey().equals(columnKey)) {
                if (isCall) {
                    double quoteWidth = ts.callTkWidthProperty().getValue();
                    // A NaN width always marks the cell red, whatever the product.
                    if (Double.isNaN(quoteWidth)) {
                        style = Color.RED;
                    } else if (quoteWidth > 0) {
                        String productId = ts.getCallProductId();
                        if (callItmSet.contains(productId) || callOtmSet.contains(productId)) {
                            double weight = ts.getCallQuoteExchangeWidth();
                            // Example: a width of 0.3 against a limit of 0.2 turns the cell red. A
                            // limit of 0 or less, or a width of 0 or less, leaves the background
                            // unchanged.
                            if (weight > 0 && quoteWidth > weight) {
                                style = Color.RED;
                            }
                        }
                    }
                } else {
                    double quoteWidth = ts.putTkWidthProperty().getValue();
                    if (Double.isNaN(quoteWidth)) {
                        style = Color.RED;
                    } else if (quoteWidth > 0) {
                        String productId = ts.getPutProductId();
                        if (putItmSet.contains(productId) || putOtmSet.contains(productId)) {
                            double weight = ts.getPutQuoteExchangeWidth();
                            if (weight > 0 && quoteWidth > weight) {
                                style = Color.RED;
                            }
                        }
                    }
                }
            } else if (TStructureColumn.EX_REQ_R.getColumnKey().equals(columnKey)) {
                if (isCall) {
                    Double quoteWidth = ts.callTkWidthProperty().getValue();
                    if (Double.isNaN(quoteWidth)) {
                        style = Color.RED;
                    } else if (quoteWidth > 0) {
                        String productId = ts.getCallProductId();
                        // Mirrors the EX_REQ_Q branch, except that only products absent from both
                        // required sets are checked.
                        if (!callItmSet.contains(productId) && !callOtmSet.contains(productId)) {
                            double weight = ts.getCallRspExchangeWidth();
                            if (weight > 0 && quoteWidth > weight) {
                                style = Color.RED;
                            }
                        }
                    }
                } else {
                    double quoteWidth = ts.putTkWidthProperty().getValue();
                    if (Double.isNaN(quoteWidth)) {
                        style = Color.RED;
                    } else if (quoteWidth > 0) {
                        String productId = ts.getPutProductId();
                        if (!putItmSet.contains(productId) && !putOtmSet.contains(productId)) {
                            double weight = ts.getPutRspExchangeWidth();
                            if (weight > 0 && quoteWidth > weight) {
                                style = Color.RED;
                            }
                        }
                    }
                }
            }
        }

        // When no rule fires, the background stays as it was set before, normally the base stripe.
        if (style != null) {
            tableCell.setBackground(style);
        }
        // The foreground is chosen from the final background, so white text appears only on red.
        if (tableCell.getBackground() == Color.RED) {
            tableCell.setForeground(Color.WHITE);
        } else {
            tableCell.setForeground(Color.BLACK);
        }
    }

}
