/*
 * Holds ready-made JavaFX cell factories for the position tree table and the scenario future
 * table, plus two inline CSS style strings. Each factory builds a new cell per call and sets its
 * alignment, and the cell's updateItem turns the row value into text. Position cells go blank when
 * the row has no product description, numeric cells show "--" for missing or non-finite values,
 * and price cells use the price scale of the row's instrument. Empty cells clear their text, and
 * most also clear their graphic, because JavaFX reuses cells across rows.
 */
package com.dalvadex.client.util;

import com.dalvadex.client.model.convert.MaturityDateConverter;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.ScenarioFutureProperty;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class CallBackUtil {
  /**
   * JavaFX inline CSS that sets the background and text colours, meant to be passed to a node's
   * setStyle.
   */
  public static final String GREEN_LITTLE = "-fx-background-color: #98F898;-fx-text-fill:black;-fx-text-base-color: black;";
  public static final String GREEN = "-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;";
  /**
   * Both formatters are built for four decimals and shared by every cell created here.
   */
  protected static DecimalFormat greeksDecimalFormat = FormatUtil.getDecimalFormatter(4);
  protected static DecimalFormat volDecimalFormat = FormatUtil.getDecimalFormatter(4);

  /**
   * Turns integer expiration values into display text for expirationCallback.
   */
  private static final MaturityDateConverter maturityDateConverter = new MaturityDateConverter();

  /**
   * PositionTreeTable
   */
  public static final Callback<TreeTableColumn<PositionProperty, String>, TreeTableCell<PositionProperty, String>> positionStringCallback = column -> {
    TreeTableCell<PositionProperty, String> tc = new TreeTableCell<PositionProperty, String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
          // A null value in an occupied row shows "", while a truly empty cell gets null text and
          // no graphic.
          if (item == null) {
            setText("");
          } else {
            setText(item);
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER_LEFT);
    return tc;
  };
  public static final Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>> positionVolCallback = (TreeTableColumn<PositionProperty, Double> column) -> {
    TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {
      @Override
      protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        // The whole row is fetched so that the product description and option flag decide the
        // display before the value is looked at.
        PositionProperty positionProperty = (PositionProperty) getTreeTableRow().getItem();
        // Checks run in order: a blank product description shows nothing, a non-option shows "--",
        // and only option rows reach the number.
        if ((positionProperty == null) || StringUtils.isEmpty(positionProperty.getProductDesc())) {
          setText(null);
          setGraphic(null);
        } else if (!positionProperty.isOption()) {
          setText("--");
          setGraphic(null);
        } else if (!empty) {
          // NaN and infinity show "--" instead of being formatted.
          if (!Double.isNaN(item.doubleValue()) && !Double.isInfinite(item.doubleValue())) {
            setText(volDecimalFormat.format(BigDecimal.valueOf(item.doubleValue())));
          } else {
            setText("--");
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

  public static final Callback<TreeTableColumn<PositionProperty, Integer>, TreeTableCell<PositionProperty, Integer>> positionCallback = (TreeTableColumn<PositionProperty, Integer> column) -> {
    TreeTableCell<PositionProperty, Integer> tc = new TreeTableCell<PositionProperty, Integer>() {
      @Override
      protected void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        PositionProperty positionProperty = (PositionProperty) getTreeTableRow().getItem();
        // Same blank-row rule as the volatility column, but non-option rows still show their
        // integer; a null integer shows "--".
        if ((positionProperty == null) || StringUtils.isEmpty(positionProperty.getProductDesc())) {
          setText(null);
          setGraphic(null);
        } else if (!empty) {
          if (item == null) {
            setText("--");
          } else {
            setText(item + "");
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

  public static final Callback<TableColumn<ScenarioFutureProperty, String>, TableCell<ScenarioFutureProperty, String>> stringCallback = column -> {
    TableCell<ScenarioFutureProperty, String> tc = new TableCell<ScenarioFutureProperty, String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        // 一定要调用该方法，否则无法正常显示样式
        super.updateItem(item, empty);
        if (!empty) {
          if (item == null) {
            setText("");
          } else {
            setText(item);
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

  public static final Callback<TableColumn<ScenarioFutureProperty, Integer>, TableCell<ScenarioFutureProperty, Integer>> integerCallback = column -> {
    TableCell<ScenarioFutureProperty, Integer> tc = new TableCell<ScenarioFutureProperty, Integer>() {
      @Override
      protected void updateItem(Integer item, boolean empty) {
        // 一定要调用该方法，否则无法正常显示样式
        super.updateItem(item, empty);
        if (!empty) {
          if (item == null) {
            setText("");
          } else {
            setText(item + "");
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

  /**
   * Declared with raw types, so it can be set as the cell factory of any column; the cell treats
   * its value as an Integer.
   */
  public static final Callback expirationCallback = column -> {
    TableCell tc = new TableCell<Object, Integer>() {
      @Override
      protected void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        //表格单元格重用
        if (!empty) {
          if (item == null) {
            this.setText("");
          } else {
            this.setText(maturityDateConverter.toString(item));
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };
  public static final Callback<TableColumn<ScenarioFutureProperty, Double>, TableCell<ScenarioFutureProperty, Double>> priceCallback = column -> {
    TableCell<ScenarioFutureProperty, Double> tc = new TableCell<ScenarioFutureProperty, Double>() {
      @Override
      protected void updateItem(Double item, boolean empty) {
        // 一定要调用该方法，否则无法正常显示样式
        super.updateItem(item, empty);
        if (!empty) {
          // Zero, NaN and infinity render blank rather than being formatted.
          if ((item == 0) || Double.isNaN(item) || Double.isInfinite(item)) {
            setText(null);
          } else {
            // The number of decimals comes from the row's contract, via the price scale of the
            // instrument InstrumentManager returns; the cell stays blank if the row or instrument
            // is missing.
            ScenarioFutureProperty sfp = (ScenarioFutureProperty) super.getTableRow().getItem();
            if (sfp != null) {
              ProductDataDto instrument = InstrumentManager.getInstrument(sfp.getContract());
              if (instrument != null) {
                DecimalFormat decimalFormat = FormatUtil.getDecimalFormatter(instrument.getPriceScale());
                setText(decimalFormat.format(BigDecimal.valueOf(item.doubleValue())));
              } else {
                setText(null);
              }
            } else {
              setText(null);
            }
          }
        } else {
          setText(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

  public static final Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>> positionGreeksCallback = (TreeTableColumn<PositionProperty, Double> column) -> {
    TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {
      @Override
      protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        // Same blank-row rule as the volatility column, but greeks are shown for non-option rows
        // too, using the shared four-decimal greeks formatter.
        PositionProperty positionProperty = (PositionProperty) getTreeTableRow().getItem();
        if ((positionProperty == null) || StringUtils.isEmpty(positionProperty.getProductDesc())) {
          setText(null);
          setGraphic(null);
        } else if (!empty) {
          if (!Double.isNaN(item.doubleValue()) && !Double.isInfinite(item.doubleValue())) {
            setText(greeksDecimalFormat.format(BigDecimal.valueOf(item.doubleValue())));
          } else {
            setText("--");
          }
        } else {
          setText(null);
          setGraphic(null);
        }
      }
    };
    tc.setAlignment(Pos.CENTER);
    return tc;
  };

}
