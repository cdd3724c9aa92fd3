/*
 * Column header renderer that builds its whole appearance once in the constructor. That appearance
 * is a centred label with the model's column name, the look-and-feel header border, a background
 * picked by column group, and a red or blue label for call or put columns.
 * getTableCellRendererComponent ignores its arguments and returns the same panel, so the header
 * text and colours never change after construction.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import sun.swing.DefaultLookup;

public class LabelHeaderRenderer extends JPanel implements TableCellRenderer {
    protected TStructureJtableModel jtableModel;
    private JLabel label;

    public LabelHeaderRenderer(TStructureJtableModel jtableModel, TStructureColumn column, Boolean isCall) {
        this.jtableModel = jtableModel;
        label = new JLabel(jtableModel.getColumnName(column));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ColorStyle.TABLE_HEADER);
        // The look-and-feel's TableHeader.cellBorder is wrapped around an empty border with insets
        // (0, -2, 0, 1). This pulls the content 2 pixels left and adds 1 pixel on the right.
        this.setBorder(new CompoundBorder(DefaultLookup.getBorder(this, getUI(), "TableHeader.cellBorder"), new EmptyBorder(0, -2, 0, 1)));
        this.setLayout(new BorderLayout(0, 0));
        this.add(label, BorderLayout.CENTER);
        // Groups are tested in the order quote, EE, responder, so a column in more than one set
        // takes the first matching colour. Any other column gets a null background, so the panel
        // takes its parent's background.
        if (TStructureColumnGroup.QUOTE_SET.contains(column)) {
            this.setBackground(ColorStyle.HEADER_QUOTE);
        } else if (TStructureColumnGroup.EE_SET.contains(column)) {
            this.setBackground(ColorStyle.HEADER_EE);
        } else if (TStructureColumnGroup.RESPONDER_SET.contains(column)) {
            this.setBackground(ColorStyle.HEADER_RESPONDER);
        } else {
            this.setBackground(null);
        }
        // A null isCall keeps the label's default foreground; true gives red, false gives blue.
        if (isCall != null) {
            if (isCall) {
                label.setForeground(Color.RED);
            } else {
                label.setForeground(Color.BLUE);
            }
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return this;
    }
}
