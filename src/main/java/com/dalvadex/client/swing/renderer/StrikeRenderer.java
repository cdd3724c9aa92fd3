/*
 * Renders strike cells and colours them against the at-the-money strikes stored per table.
 * atmStrikes and atmPrevSettleStrikes are static maps keyed by the table's identity hash, which
 * this class only reads. cells records, per table and model row, the component used to draw that
 * strike, so the public static setStyle can restyle it.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controller.tgraph.TgraphControl;
import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;

public class StrikeRenderer extends DefaultTableRenderer {
    public static final Map<Integer, Double> atmStrikes = new ConcurrentHashMap<>();
    public static final Map<Integer, Double> atmPrevSettleStrikes = new ConcurrentHashMap<>();
    public static final Map<Integer, Map<Integer, Component>> cells = new ConcurrentHashMap<>();

    public StrikeRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        Double item = (Double) value;
        if (TgraphControl.validPrice(item)) {
            this.setText(item.toString());
            int tableKey = System.identityHashCode(table);
            int modelRow = table.convertRowIndexToModel(row);
            // Every row's entry points to this same renderer instance, so the map holds one
            // component per renderer rather than one per row.
            cells.computeIfAbsent(tableKey, k -> new ConcurrentHashMap<>()).put(modelRow, this);
            setStyle(tableKey, this, item);
        } else {
            // Prices rejected by TgraphControl.validPrice are blanked and skip both the cache and
            // setStyle, so they keep the base style.
            this.setText(null);
        }
        return this;
    }

    public static void setStyle(int tableKey, Component component, double item) {
        // A table with no stored strike gets NaN, and NaN never equals a strike, so all its cells
        // fall through to the plain style.
        double atmStrike = atmStrikes.getOrDefault(tableKey, Double.NaN);
        double atmPrevSettleStrike = atmPrevSettleStrikes.getOrDefault(tableKey, Double.NaN);
        // The ATM check comes first, so a strike equal to both stored values is yellow. Example:
        // ATM 3000 and previous-settle ATM 2950 make 3000 black on yellow, 2950 white on grey, and
        // every other strike white on black.
        if (atmStrike == item) {
            component.setFont(ColorStyle.TABLE_HEADER);
            component.setBackground(Color.YELLOW);
            component.setForeground(Color.BLACK);
        } else if (atmPrevSettleStrike == item) {
            component.setFont(ColorStyle.TABLE_HEADER);
            component.setBackground(Color.GRAY);
            component.setForeground(Color.WHITE);
        } else {
            component.setFont(ColorStyle.TABLE_HEADER);
            component.setBackground(Color.BLACK);
            component.setForeground(Color.WHITE);
        }
    }
}
