/*
 * Edits a boolean table cell with a centered checkbox inside a panel, and reports each toggle to a
 * listener together with the row object the cell belongs to. getTableCellEditorComponent loads the
 * cell value and looks up the row in the model, and the checkbox action then uses that row. A
 * mouse press on the checkbox toggles it, while a press on the surrounding panel only ends
 * editing.
 */
package com.dalvadex.client.swing.editor;

import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.JCellValueChangeListener;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class CheckBoxEditor extends DefaultTableEditor {
    private JPanel componentPanel;
    private JCheckBox checkBox;
    private TStructureJtableModel jtableModel;

    /**
     * Row object of the cell being edited; it stays null until getTableCellEditorComponent first
     * runs and is passed as-is to the listener.
     */
    private TStructure tStructure = null;

    public CheckBoxEditor(TStructureJtableModel jtableModel, JCellValueChangeListener<Boolean> listener) {
        this.jtableModel = jtableModel;
        componentPanel = new JPanel(new GridBagLayout());
        checkBox = new JCheckBox();
        checkBox.setVerticalAlignment(SwingConstants.CENTER);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setSelectedIcon(SwingUtils.selected);
        checkBox.setIcon(SwingUtils.unselected);
        checkBox.addActionListener(e -> {
            if (listener != null) {
                // The old value is taken to be the opposite of the new state because the action
                // fires after the toggle; editing is stopped here only when a listener was given.
                listener.changed(tStructure, !checkBox.isSelected(), checkBox.isSelected());
                stopCellEditing();
            }
        });

        checkBox.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // Toggles on press instead of waiting for release, which fires the action listener
                // above.
                checkBox.doClick();
            }
        });
        componentPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                stopCellEditing();
            }
        });
        componentPanel.add(checkBox);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cast requires a Boolean; a null value fails when it is unboxed here.
        checkBox.setSelected((Boolean) value);
        // The view row is mapped to the model row so that the right TStructure is found when the
        // table is sorted or filtered.
        int modelRow = table.convertRowIndexToModel(row);
        this.tStructure = jtableModel.getRowAt(modelRow);
        defaultStyle(checkBox, row, true);
        defaultStyle(componentPanel, row, true);
        return componentPanel;
    }

    @Override
    public boolean isCellEditable(EventObject evt) {
        return true;
    }
}
