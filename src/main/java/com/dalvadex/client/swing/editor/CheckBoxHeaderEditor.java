/*
 * Header editor for a boolean column that shows the column name above a checkbox and reports
 * checkbox changes to a listener. While editing, the checkbox shows a state that the table model
 * computes over the model rows the table currently shows. Toggling passes the old and new state to
 * the listener, and losing focus ends editing. The label colour follows the isCall flag, and the
 * background follows the column group the column belongs to.
 */
package com.dalvadex.client.swing.editor;

import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.ValueChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

import sun.swing.DefaultLookup;

public class CheckBoxHeaderEditor extends AbstractCellEditor implements TableCellEditor {
    private JPanel panel = new JPanel();
    private JPanel componentPanel;
    private final JCheckBox checkBox;
    private TStructureJtableModel jtableModel;
    /**
     * Reused across edits: it is cleared and refilled each time the editor opens.
     */
    private Set<Integer> modelRows = new HashSet<>();

    public CheckBoxHeaderEditor(TStructureJtableModel jtableModel, TStructureColumn column, ValueChangeListener<Boolean> listener, boolean isCall) {
        this.jtableModel = jtableModel;
        JLabel label = new JLabel();
        label.setText(jtableModel.getColumnName(column));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ColorStyle.TABLE_HEADER);

        if (isCall) {
            label.setForeground(Color.RED);
        } else {
            label.setForeground(Color.BLUE);
        }

        // Wraps the look-and-feel table header cell border around an empty border with insets of
        // -2 on the left and 1 on the right.
        panel.setBorder(new CompoundBorder(DefaultLookup.getBorder(panel, panel.getUI(), "TableHeader.cellBorder"),
                new EmptyBorder(0, -2, 0, 1)));
        panel.setLayout(new BorderLayout(0, 0));
        panel.add(label, BorderLayout.NORTH);
        componentPanel = new JPanel(new GridBagLayout());
        // The checkbox row paints no background of its own, so the outer panel's colour shows
        // through.
        componentPanel.setOpaque(false);
        checkBox = new JCheckBox();
        checkBox.setSelectedIcon(SwingUtils.selected);
        checkBox.setIcon(SwingUtils.unselected);
        checkBox.setVerticalAlignment(SwingConstants.CENTER);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        componentPanel.add(checkBox);

        panel.add(componentPanel, BorderLayout.SOUTH);

        checkBox.addActionListener(e -> {
            if (listener != null) {
                // The old state is taken to be the opposite of the new one because the action
                // fires after the toggle; unlike CheckBoxEditor, this does not stop editing.
                listener.changed(!checkBox.isSelected(), checkBox.isSelected());
            }
        });
        checkBox.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Ends editing as soon as the checkbox loses focus, for example when the user
                // clicks elsewhere.
                stopCellEditing();
            }
        });
        // Groups are checked in order, so a column in several sets takes the first matching
        // colour; columns in no group get null, which means the background is taken from the
        // parent.
        if (TStructureColumnGroup.QUOTE_SET.contains(column)) {
            panel.setBackground(ColorStyle.HEADER_QUOTE);
            componentPanel.setBackground(ColorStyle.HEADER_QUOTE);
            checkBox.setBackground(ColorStyle.HEADER_QUOTE);
        } else if (TStructureColumnGroup.EE_SET.contains(column)) {
            panel.setBackground(ColorStyle.HEADER_EE);
            componentPanel.setBackground(ColorStyle.HEADER_EE);
            checkBox.setBackground(ColorStyle.HEADER_EE);
        } else if (TStructureColumnGroup.RESPONDER_SET.contains(column)) {
            panel.setBackground(ColorStyle.HEADER_RESPONDER);
            componentPanel.setBackground(ColorStyle.HEADER_RESPONDER);
            checkBox.setBackground(ColorStyle.HEADER_RESPONDER);
        } else {
            panel.setBackground(null);
            componentPanel.setBackground(null);
            checkBox.setBackground(null);
        }

    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        modelRows.clear();
        // Collects the model index of every row the view shows. For example, if sorting and
        // filtering leave three visible rows that map to model rows 4, 1 and 2, the set is {1, 2,
        // 4}, and the model is asked for the column's boolean over just those rows.
        for (int i = 0; i < table.getRowCount(); i++) {
            modelRows.add(table.convertRowIndexToModel(i));
        }
        // The passed value is ignored; the state comes from the model for the converted model
        // column.
        int modelCol = table.convertColumnIndexToModel(column);
        checkBox.setSelected(jtableModel.getBooleanValueAt(modelCol, modelRows));
        return panel;
    }

    @Override
    public boolean isCellEditable(EventObject evt) {
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the checkbox state, which is what the header edit hands back when editing stops.
        return checkBox.isSelected();
    }
}
