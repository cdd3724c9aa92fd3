/*
 * Renders a time packed into a long as HHMMSSmmm as "HH:mm:ss.SSS" text, leaving null or zero
 * blank.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;

import javax.swing.JTable;

public class UpdateTimeRenderer extends DefaultTableRenderer {

  /**
   * Reused on every call to build the millisecond digits.
   */
  private StringBuilder ms = new StringBuilder();

  public UpdateTimeRenderer(TStructureJtableModel jtableModel) {
    super();
    this.jtableModel = jtableModel;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
    Long item = (Long) value;
    if ((item != null) && item != 0) {
      long mSec = item % 1000;
      ms.delete(0, ms.length());
      ms.append(mSec);
      // pad milliseconds to three digits with leading zeros
      while (ms.length() < 3) {
        ms.insert(0, "0");
      }
      // For 93015123, the milliseconds are 123, then 93015 gives h 9, m 30 and s 15, shown as
      // "09:30:15.123".
      item = item / 1000;
      long h = item / 10000;
      long m = item / 100 % 100;
      long s = item % 100;
      this.setText((h >= 10 ? h : "0" + h) + ":" + (m >= 10 ? m : "0" + m) + ":" + (s >= 10 ? s : "0" + s) + "." + ms);
    } else {
      this.setText(null);
    }
    return this;
  }

}
