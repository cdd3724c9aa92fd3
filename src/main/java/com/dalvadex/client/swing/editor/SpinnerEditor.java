/*
 * Edits a numeric table cell with an arrowless spinner whose text is committed only when Enter is
 * pressed. On Enter, invalid text is ignored, out-of-range input snaps to the model's bounds, and
 * extra decimals are cut; none of these cases commits. Otherwise the value becomes the saved
 * value, editing ends, and the listener gets the old and new value along with the row object. Any
 * other key marks the field yellow while its text differs from the saved value, and ending editing
 * puts the spinner back to the saved value, so uncommitted text is dropped.
 */
package com.dalvadex.client.swing.editor;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.DelayTaskHelper;
import com.dalvadex.client.util.JCellValueChangeListener;
import com.dalvadex.common.util.NumberUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSpinnerUI;

import lombok.SneakyThrows;

public class SpinnerEditor extends DefaultTableEditor {
    private final JSpinner spinner;
    /**
     * Last committed value: stopCellEditing restores the spinner to it, and key releases compare
     * the text against it.
     */
    private AtomicDouble savedValue = new AtomicDouble();
    private TStructure tStructure = null;
    private TStructureJtableModel jtableModel;
    /**
     * While true, focus loss does not end editing; it is set when the editor opens and cleared by
     * a delayed task.
     */
    private boolean editProtect = false;

    public SpinnerEditor(TStructureJtableModel jtableModel, SpinnerNumberModel model, int digits, JCellValueChangeListener listener) {
        this.jtableModel = jtableModel;
        spinner = new JSpinner();
        spinner.setModel(model);
        spinner.setUI(new MyUI());
        SwingUtils.initSpinnerDigits(spinner, digits);
        savedValue.set((Double) model.getValue());
        JSpinner.DefaultEditor comp = (JSpinner.DefaultEditor) spinner.getEditor();
        JFormattedTextField textField = comp.getTextField();
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        textField.addKeyListener(new KeyAdapter() {
            @Override
            @SneakyThrows
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    final String txt = textField.getText();
                    // Text that NumberUtil.isCreatable rejects is ignored, and editing goes on.
                    if (!NumberUtil.isCreatable(txt)) return;
                    double val = Double.parseDouble(txt);
                    // Out-of-range input is replaced by the bound and not committed: with a
                    // maximum of 10, typing 12 and pressing Enter shows 10 and leaves the saved
                    // value unchanged.
                    if (val > Double.parseDouble(model.getMaximum().toString())) {
                        spinner.setValue(model.getMaximum());
                        return;
                    }
                    if (val < Double.parseDouble(model.getMinimum().toString())) {
                        spinner.setValue(model.getMinimum());
                        return;
                    }
                    // Counts the characters after the first '.': "1.2345" gives 4, which is too
                    // many for 2 digits, so the spinner gets NumberUtil.floor(1.2345, 2) and
                    // nothing is committed.
                    int len = 0;
                    int pt = txt.indexOf(".");
                    if (pt > -1) {
                        len = txt.substring(pt + 1).length();
                    }
                    if (len > digits) {
                        double fixed = NumberUtil.floor(val, digits);
                        spinner.setValue(fixed);
                        return;
                    }
                    double oldVal = savedValue.get();
                    textField.setBackground(null);
                    // savedValue must be updated before stopCellEditing, which resets the spinner
                    // to it; otherwise the new value would be reverted.
                    savedValue.set(val);
                    spinner.setValue(val);
                    stopCellEditing();
                    if (listener != null) {
                        // The listener is told after editing has stopped, and the old value is the
                        // saved value from before this commit.
                        listener.changed(tStructure, oldVal, val);
                    }
                } else {
                    // Highlight text that differs from the committed value
                    String formatV = textField.getFormatter().valueToString(savedValue.doubleValue());
                    if (!textField.getText().equals(formatV)) {
                        // The yellow is only set here; it is cleared on commit or in
                        // stopCellEditing, not when the text matches again.
                        textField.setBackground(Color.YELLOW);
                    }
                }
            }
        });
        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!editProtect) {
                    stopCellEditing();
                }
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        spinner.setValue(value);
        // The value is parsed from toString, so it must be non-null and print as a number.
        savedValue.set(Double.parseDouble(value.toString()));
        int modelRow = table.convertRowIndexToModel(row);
        this.tStructure = jtableModel.getRowAt(modelRow);
        // Ignore focus loss for a short time after the editor opens
        editProtect = true;
        DelayTaskHelper.put(DelayTaskHelper.TaskType.EDIT_PROTECT, 200L, () -> {
            editProtect = false;
        });
        return spinner;
    }

    @Override
    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            // A single click is enough to start editing, and other events always start it.
            return ((MouseEvent) evt).getClickCount() >= 1;
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        super.stopCellEditing();
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setBackground(null);
        double savedVal = savedValue.doubleValue();
        // Discards uncommitted text by restoring the saved value; this always reports success.
        spinner.setValue(savedVal);
        return true;
    }

    /**
     * Returning null from both factories leaves the spinner without arrow buttons, so values
     * change only through the text field.
     */
    public static class MyUI extends BasicSpinnerUI {
        @Override
        protected Component createNextButton() {
            return null;
        }

        @Override
        protected Component createPreviousButton() {
            return null;
        }
    }
}
