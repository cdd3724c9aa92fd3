/*
 * Renders theoretical price cells of a Swing options table. Positive values are formatted to the
 * call instrument's price scale; any other value leaves the cell blank. makeTheoStyle picks the
 * background by comparing the row's theoretical quote with the live market bid and ask, and
 * setStyle then picks a text colour for that background. Each rendered cell is also recorded in
 * the static cells registry, keyed by table identity, model row and a column key from
 * genCellColumnKey, so other code can reach the component for a given cell.
 */
package com.dalvadex.client.swing.renderer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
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

public class TheoPriceRenderer extends DefaultTableRenderer {
  /**
   * Shared by all instances: the outer key is System.identityHashCode of the JTable, and the inner
   * Guava table maps model row and genCellColumnKey to the rendering component.
   */
  public static Map<Integer, Table<Integer, String, Component>> cells = new ConcurrentHashMap<Integer, Table<Integer, String, Component>>();

  public TheoPriceRenderer(TStructureJtableModel jtableModel) {
    super();
    this.jtableModel = jtableModel;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
    Double item = (Double) value;
    Color style = null;
    // Model indices keep row and column lookups correct when the view is sorted or its columns are
    // moved.
    int modelRow = table.convertRowIndexToModel(row);
    TStructure tStructure = jtableModel.getRowAt(modelRow);
    int modelCol = table.convertColumnIndexToModel(column);
    String columnKey = jtableModel.getColumnKey(modelCol);
    boolean isCall = jtableModel.isCall(modelCol);
    // Null, NaN, zero and negative values give an empty cell with no highlight.
    if ((item != null) && (!Double.isNaN(item.doubleValue()) && item > 0)) {
      style = makeTheoStyle(tStructure, columnKey, isCall);
      DecimalFormat decimalFormat = null;
      // The price scale always comes from the call product, even on put columns; when no
      // instrument is found, the raw Double text is shown.
      ProductDataDto productData = InstrumentManager.getInstrument(tStructure.getCallProductId());
      if (productData != null) {
        decimalFormat = FormatUtil.getDecimalFormatter(productData.getPriceScale());
      }
      if (decimalFormat != null) {
        this.setText(decimalFormat.format(BigDecimal.valueOf(item.doubleValue())));
      } else {
        this.setText(String.valueOf(item));
      }
    } else {
      this.setText(null);
    }
    setStyle(this, style);

    // The stored component is this renderer itself, and a later render of the same row and key
    // replaces the entry.
    cells.computeIfAbsent(System.identityHashCode(table), k -> HashBasedTable.create()).put(modelRow, genCellColumnKey(columnKey, isCall), this);
    return this;
  }

  /**
   * A null style keeps the background set by the base style. The == check compares references, so
   * only the Color.RED constant gives white text; any other background gets black.
   */
  public static void setStyle(Component component, Color style) {
    if (style != null) {
      component.setBackground(style);
    }
    if (component.getBackground() == Color.RED) {
      component.setForeground(Color.WHITE);
    } else {
      component.setForeground(Color.BLACK);
    }
  }

  public static String genCellColumnKey(String columnKey, boolean isCall) {
    // A column key K gives "K_1" on the call side and "K_0" on the put side, so call and put cells
    // of the same column stay apart.
    return columnKey + "_" + (isCall ? 1 : 0);
  }

  /**
   * The highlight depends on the row's theoretical and market properties, not on the cell value. A
   * null row, or a column not listed below, gives no colour.
   */
  public static Color makeTheoStyle(TStructure tStructure, String columnKey, boolean isCall) {
    Color style = null;
    if (tStructure == null) {
      return null;
    }

    double marketAskPrice = isCall ? tStructure.callOfferPriceProperty().doubleValue() : tStructure.putOfferPriceProperty().doubleValue();
    double marketBidPrice = isCall ? tStructure.callBidPriceProperty().doubleValue() : tStructure.putBidPriceProperty().doubleValue();

    double item;
    if (TStructureColumn.Q_BID_PRICE.getColumnKey().equals(columnKey)) {
      if (isCall) {
        item = tStructure.callTheoBidProperty().doubleValue();
      } else {
        item = tStructure.putTheoBidProperty().doubleValue();
      }
      // With bid 9 and ask 10, a theoretical bid of 10.5 reaches the ask and turns red, 9.5 sits
      // inside the spread and turns yellow, and 8 stays uncoloured. A market side that is zero
      // disables its check.
      if (item > 0) {
        if (marketAskPrice > 0 && NumberUtil.isGE(item, marketAskPrice)) {
          style = Color.RED;
        } else if (marketAskPrice > 0 && item < marketAskPrice && marketBidPrice > 0 && NumberUtil.isGE(item, marketBidPrice)) {
          style = Color.YELLOW;
        }
      }
    } else if (TStructureColumn.Q_ASK_PRICE.getColumnKey().equals(columnKey)) {
      if (isCall) {
        item = tStructure.callTheoAskProperty().doubleValue();
      } else {
        item = tStructure.putTheoAskProperty().doubleValue();
      }
      if (item > 0) {
        // Mirror of the bid case: a theoretical ask at or below the market bid is red, and one
        // above the bid but not above the ask is yellow.
        if (marketBidPrice > 0 && NumberUtil.isLE(item, marketBidPrice)) {
          style = Color.RED;
        } else if (marketBidPrice > 0 && item > marketBidPrice && marketAskPrice > 0 && NumberUtil.isLE(item, marketAskPrice)) {
          style = Color.YELLOW;
        }
      }
    } else if (TStructureColumn.THEO_MID.getColumnKey().equals(columnKey)) {
      if (isCall) {
        item = tStructure.callTheoMidOriginalProperty().doubleValue();
      } else {
        item = tStructure.putTheoMidOriginalProperty().doubleValue();
      }
      // Cyan marks a mid strictly outside the market, for example 10.2 with ask 10, or 8.8 with
      // bid 9.
      if (item > 0 && ((marketAskPrice > 0 && item > marketAskPrice) || (marketBidPrice > 0 && marketBidPrice > item))) {
        style = Color.CYAN;
      }
    } else if (TStructureColumn.EE_BID_PX.getColumnKey().equals(columnKey)) {
      if (isCall) {
        item = tStructure.callTheoEeBidPxProperty().doubleValue();
      } else {
        item = tStructure.putTheoEeBidPxProperty().doubleValue();
      }
      // EE columns only flag the crossing case, in red; there is no yellow band.
      if (item > 0 && marketAskPrice > 0 && NumberUtil.isGE(item, marketAskPrice)) {
        style = Color.RED;
      }
    } else if (TStructureColumn.EE_ASK_PX.getColumnKey().equals(columnKey)) {
      if (isCall) {
        item = tStructure.callTheoEeAskPxProperty().doubleValue();
      } else {
        item = tStructure.putTheoEeAskPxProperty().doubleValue();
      }
      if (item > 0 && marketBidPrice > 0 && NumberUtil.isLE(item, marketBidPrice)) {
        style = Color.RED;
      }
    }
    return style;
  }

}
