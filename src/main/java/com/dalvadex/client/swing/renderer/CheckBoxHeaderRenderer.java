/*
 * Draws a column header with the column name on top and a centred check box below. The check box
 * state summarises the column's boolean values over the rows the table currently shows. The
 * constructor fixes the caption colour by call or put side and the background by the column's
 * group. Each render rebuilds the set of shown model rows and asks the model for the column's
 * boolean across them.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import sun.swing.DefaultLookup;

public class CheckBoxHeaderRenderer extends JPanel implements TableCellRenderer {
    /**
     * A GridBagLayout holding a single child centres the check box. The panel is not opaque, so
     * the header colour shows through.
     */
    private JPanel componentPanel;
    private final JCheckBox checkBox;
    protected TStructureJtableModel jtableModel;
    /**
     * Reused between paints and cleared at the start of each one, so it holds only the rows of the
     * latest render.
     */
    private Set<Integer> modelRows = new HashSet<>();

    public CheckBoxHeaderRenderer(TStructureJtableModel jtableModel, TStructureColumn column, boolean isCall) {
        componentPanel = new JPanel(new GridBagLayout());
        componentPanel.setOpaque(false);

        checkBox = new JCheckBox();
        checkBox.setSelectedIcon(SwingUtils.selected);
        checkBox.setIcon(SwingUtils.unselected);
        checkBox.setVerticalAlignment(SwingConstants.CENTER);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);

        componentPanel.add(checkBox);

        this.jtableModel = jtableModel;

        JLabel label = new JLabel(jtableModel.getColumnName(column));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ColorStyle.TABLE_HEADER);

        // Borrows the look-and-feel's table header cell border so this panel matches ordinary
        // headers. The inner EmptyBorder shifts the content by -2 on the left and 1 on the right.
        setBorder(new CompoundBorder(DefaultLookup.getBorder(this, getUI(), "TableHeader.cellBorder"), new EmptyBorder(0, -2, 0, 1)));
        setLayout(new BorderLayout(0, 0));
        add(label, BorderLayout.NORTH);

        // Call columns get a red caption and put columns a blue one.
        if (isCall) {
            label.setForeground(Color.RED);
        } else {
            label.setForeground(Color.BLUE);
        }

        add(componentPanel, BorderLayout.SOUTH);

        // The outer panel, the inner panel and the check box all get the same group colour, so no
        // patch of a different background shows. Columns in no group get null, and a null
        // background is inherited from the parent component.
        if (TStructureColumnGroup.QUOTE_SET.contains(column)) {
            setBackground(ColorStyle.HEADER_QUOTE);
            componentPanel.setBackground(ColorStyle.HEADER_QUOTE);
            checkBox.setBackground(ColorStyle.HEADER_QUOTE);
        } else if (TStructureColumnGroup.EE_SET.contains(column)) {
            setBackground(ColorStyle.HEADER_EE);
            componentPanel.setBackground(ColorStyle.HEADER_EE);
            checkBox.setBackground(ColorStyle.HEADER_EE);
        } else if (TStructureColumnGroup.RESPONDER_SET.contains(column)) {
            setBackground(ColorStyle.HEADER_RESPONDER);
            componentPanel.setBackground(ColorStyle.HEADER_RESPONDER);
            checkBox.setBackground(ColorStyle.HEADER_RESPONDER);
        } else {
            setBackground(null);
            componentPanel.setBackground(null);
            checkBox.setBackground(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // 当前行的行号数据
        modelRows.clear();

        // 模型数据
        for (int i = 0; i < table.getRowCount(); i++) {
            // Collects the model index of every row present in the view, so rows hidden by a
            // filter do not count. With an empty table the set is empty.
            modelRows.add(table.convertRowIndexToModel(i));
        }

        int modelCol = table.convertColumnIndexToModel(column);
        // The header ignores value and row, and its state comes only from the model. It is keyed
        // by model column, so a moved column still reads its own data.
        checkBox.setSelected(jtableModel.getBooleanValueAt(modelCol, modelRows));
        return this;
    }

}
