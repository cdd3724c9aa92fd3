/*
 * Static helpers for the Swing T-graph table, with no state beyond two icons that hold no data and
 * can be shared by every renderer. The width and clean-up helpers work through the
 * CellRendererPane and renderer components Swing uses to paint cells, and the font and spinner
 * helpers only change formats, not values.
 */
package com.dalvadex.client.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helpers for the Swing T-graph table: global font, check box icons, spinner decimals and column
 * widths.
 */
public class SwingUtils {

    public static final Icon selected = new CheckIcon(true);

    public static final Icon unselected = new CheckIcon(false);

    /**
     * Makes every Swing component created afterwards use this font.
     */
    public static void initGlobalFontSetting(Font font) {
        FontUIResource fontResource = new FontUIResource(font);
        // The keys are copied into a list first, so UIManager.put does not change the set being
        // walked; only keys whose value is already a FontUIResource are replaced.
        for (Object key : Collections.list(UIManager.getDefaults().keys())) {
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, fontResource);
            }
        }
    }

    /**
     * Drops the renderer components the table and its header keep after painting, so a discarded
     * table does not hold on to its renderers and their data.
     */
    public static void clearTableRenderHelperData(JTable table) {
        // Each CellRendererPane keeps the renderer components last painted, which may still
        // reference cell values.
        for (Component component : table.getComponents()) {
            if (component instanceof CellRendererPane) {
                ((CellRendererPane) component).removeAll();
            }
        }
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            for (Component component : header.getComponents()) {
                if (component instanceof CellRendererPane) {
                    ((CellRendererPane) component).removeAll();
                }
            }
        }
    }

    /**
     * Sets each column to the width of its widest cell or header.
     */
    public static void fitTableColumns(JTable table) {
        JTableHeader header = table.getTableHeader();
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            int width = 0;
            if (header != null) {
                TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer() != null
                        ? tableColumn.getHeaderRenderer() : header.getDefaultRenderer();
                // Row -1 marks the header; the header width is the starting value that cells can
                // only raise.
                width = preferredWidth(headerRenderer.getTableCellRendererComponent(table,
                        tableColumn.getHeaderValue(), false, false, -1, column));
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                // prepareRenderer fills the renderer with that cell's value before it is measured.
                width = Math.max(width, preferredWidth(table.prepareRenderer(table.getCellRenderer(row, column), row, column)));
            }
            // Adds the spacing and two pixels, e.g. a widest cell of 60 with spacing 1 gives 63.
            width += table.getIntercellSpacing().width + 2;
            tableColumn.setPreferredWidth(width);
            tableColumn.setWidth(width);
        }
    }

    private static int preferredWidth(Component component) {
        return component == null ? 0 : component.getPreferredSize().width;
    }

    /**
     * Shows the spinner's number with exactly digits decimals, e.g. 2 digits show 1.5 as "1.50".
     */
    public static void initSpinnerDigits(JSpinner spinner, int digits) {
        // Digits 3 builds "0.000"; 0 or fewer builds "0", which shows whole numbers.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, pattern.toString());
        // Without grouping, 1234.5 with 2 digits shows "1234.50" rather than "1,234.50".
        editor.getFormat().setGroupingUsed(false);
        spinner.setEditor(editor);
    }

    /**
     * A 12 by 12 check box square, ticked or empty.
     */
    private static class CheckIcon implements Icon {
        private static final int SIZE = 12;
        private final boolean checked;

        CheckIcon(boolean checked) {
            this.checked = checked;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing on a copy keeps the hint and stroke changes off the caller's Graphics; the
            // copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(x, y, SIZE, SIZE);
            g2.setColor(Color.DARK_GRAY);
            // drawRect covers width plus one pixels, so SIZE - 1 keeps the border inside the 12 by
            // 12 square.
            g2.drawRect(x, y, SIZE - 1, SIZE - 1);
            if (checked) {
                g2.setStroke(new BasicStroke(2f));
                // Two lines form the tick: down-right to the low point, then up to the top-right
                // corner.
                g2.drawLine(x + 2, y + 6, x + 5, y + 9);
                g2.drawLine(x + 5, y + 9, x + 10, y + 3);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
