/*
 * Renders volatility cells as text with four decimal places, blank for null or NaN; unlike the
 * price renderer, zero and negative values are still shown.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

public class VolRenderer extends DefaultTableRenderer {
  /**
   * Built once for four decimals and shared by every instance.
   */
  private static DecimalFormat volDecimalFormat = FormatUtil.getDecimalFormatter(4);

  public VolRenderer(TStructureJtableModel jtableModel) {
    super();
    this.jtableModel = jtableModel;

  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
    Double item = (Double) value;
    // BigDecimal.valueOf goes through the double's shortest string form, so rounding applies to
    // the decimal that would be printed.
    if ((item != null) && !Double.isNaN(item.doubleValue())) {
      this.setText(volDecimalFormat.format(BigDecimal.valueOf(item.doubleValue())));
    } else {
      this.setText(null);
    }

    return this;
  }

}
