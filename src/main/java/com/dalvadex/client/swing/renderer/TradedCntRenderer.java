/*
 * Renders market-maker traded-count cells and colours them from the row's call or put bid and ask
 * traded counts. The counts are checked against a per-row limit and a per-table total limit. Cells
 * with text are recorded in the static cells registry by table identity, model row and
 * genCellColumnKey, and setStyle gives white text on a black background.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;

public class TradedCntRenderer extends DefaultTableRenderer {
  /**
   * Total limit per table, keyed by System.identityHashCode of the JTable; a table with no entry
   * is treated as having limit 0.
   */
  public static Map<Integer, Integer> tradedCntTotalLimits = new ConcurrentHashMap<>();
  public static Map<Integer, Table<Integer, String, Component>> cells = new ConcurrentHashMap<Integer, Table<Integer, String, Component>>();

  public TradedCntRenderer(TStructureJtableModel jtableModel) {
    super();
    this.jtableModel = jtableModel;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
    String item = (String) value;
    int modelCol = table.convertColumnIndexToModel(column);
    String columnKey = jtableModel.getColumnKey(modelCol);
    boolean isCall = jtableModel.isCall(modelCol);

    int modelRow = table.convertRowIndexToModel(row);
    TStructure tStructure = jtableModel.getRowAt(modelRow);
    int tableKey = System.identityHashCode(table);
    if (item != null) {
      this.setText(item);
      // Only cells with text are registered, so a blank cell keeps any earlier entry for that row
      // and key.
      cells.computeIfAbsent(System.identityHashCode(table), k -> HashBasedTable.create()).put(modelRow, genCellColumnKey(columnKey, isCall), this);
    } else {
      this.setText(null);
    }
    // The colour depends only on the row's counts, so it is applied even when the cell text is
    // empty.
    Color style = makeTrdCntStyle(tableKey, tStructure, isCall);
    setStyle(this, style);
    return this;
  }

  public static void setStyle(Component component, Color style) {
    if (style != null) {
      component.setBackground(style);
    }
    // A reference comparison: only the Color.BLACK constant gives white text.
    if (component.getBackground() == Color.BLACK) {
      component.setForeground(Color.WHITE);
    } else {
      component.setForeground(Color.BLACK);
    }
  }

  public static String genCellColumnKey(String columnKey, boolean isCall) {
    return columnKey + "_" + (isCall ? 1 : 0);
  }

  public static Color makeTrdCntStyle(int tableKey, TStructure ts, boolean isCall) {
    if (ts == null) {
      return null;
    }
    int bidTradedCnt, askTradedCnt;
    double tradedCntLimit;
    if (isCall) {
      bidTradedCnt = ts.callMmBidTradedCntProperty().get();
      askTradedCnt = ts.callMmAskTradedCntProperty().get();
      tradedCntLimit = ts.callTradedCntLimitProperty().get();
    } else {
      bidTradedCnt = ts.putMmBidTradedCntProperty().get();
      askTradedCnt = ts.putMmAskTradedCntProperty().get();
      tradedCntLimit = ts.putTradedCntLimitProperty().get();
    }

    Color style;
    // No trades on either side means no highlight.
    if (bidTradedCnt == 0 && askTradedCnt == 0) {
      style = null;
    } else {
      // With no stored total limit, the default of 0 sends any non-zero count into the black
      // branch.
      double tradedCntTotalLimit = tradedCntTotalLimits.getOrDefault(tableKey, 0);

      // A cell turns black once either side reaches either limit. Bid 5, ask 0 and row limit 5 is
      // black, while bid 3 with limits 5 and 10 gets COUNT_NOT_ZERO_COLOR.
      if (bidTradedCnt >= tradedCntLimit || askTradedCnt >= tradedCntLimit || bidTradedCnt >= tradedCntTotalLimit || askTradedCnt >= tradedCntTotalLimit) {
        style = Color.BLACK;
      } else {
        style = ColorStyle.COUNT_NOT_ZERO_COLOR;
      }
    }
    return style;
  }

}
