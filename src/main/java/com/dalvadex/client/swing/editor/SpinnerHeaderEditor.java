/*
 * Header editor for a numeric column that shows the column name above an arrowless spinner, used
 * to enter one value and hand it to a listener. Its Enter handling matches SpinnerEditor: invalid
 * text is ignored, out-of-range values snap to the model's bounds, and over-long decimals are cut.
 * Only in the remaining case is the value saved and passed to the listener as the old and new
 * value. The cell value and row are not used, the spinner keeps its saved value between edits, and
 * ending editing on any focus loss restores that value later on the event thread.
 */
package com.dalvadex.client.swing.editor;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.controls.ColorStyle;
import com.dalvadex.client.model.TStructureColumnGroup;
import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.ValueChangeListener;
import com.dalvadex.common.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.table.TableCellEditor;

import lombok.SneakyThrows;
import sun.swing.DefaultLookup;

public class SpinnerHeaderEditor extends AbstractCellEditor implements TableCellEditor {
    private JPanel panel = new JPanel();
    private final JSpinner spinner;
    private final JLabel label;
    /**
     * Last committed value, starting from the spinner model's initial value; the listener's old
     * value comes from here.
     */
    private AtomicDouble savedValue = new AtomicDouble();

    public SpinnerHeaderEditor(TStructureJtableModel jtableModel, SpinnerNumberModel model, TStructureColumn column, int digits, ValueChangeListener listener, boolean isCall) {
        spinner = new JSpinner();
        spinner.setModel(model);
        spinner.setUI(new MyUI());
        label = new JLabel();
        SwingUtils.initSpinnerDigits(spinner, digits);
        // The cast requires the model's current value to be a Double.
        savedValue.set((Double) model.getValue());
        label.setText(jtableModel.getColumnName(column));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ColorStyle.TABLE_HEADER);

        if (isCall) {
            label.setForeground(Color.RED);
        } else {
            label.setForeground(Color.BLUE);
        }
        // Uses the same header border as CheckBoxHeaderEditor: the look-and-feel table header
        // border around an empty border with -2 on the left and 1 on the right.
        panel.setBorder(new CompoundBorder(DefaultLookup.getBorder(panel, panel.getUI(), "TableHeader.cellBorder"), new EmptyBorder(0, -2, 0, 1)));
        panel.setLayout(new BorderLayout(0, 0));
        panel.add(label, BorderLayout.NORTH);
        panel.add(spinner, BorderLayout.SOUTH);
        // Only quote and EE columns get a group colour; all other columns use null, meaning the
        // parent's background.
        if (TStructureColumnGroup.QUOTE_SET.contains(column)) {
            panel.setBackground(ColorStyle.HEADER_QUOTE);
        } else if (TStructureColumnGroup.EE_SET.contains(column)) {
            panel.setBackground(ColorStyle.HEADER_EE);
        } else {
            panel.setBackground(null);
        }

        JSpinner.DefaultEditor comp = (JSpinner.DefaultEditor) spinner.getEditor();
        JFormattedTextField textField = comp.getTextField();
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        textField.addKeyListener(new KeyAdapter() {
            @Override
            @SneakyThrows
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    final String txt = textField.getText();
                    if (!NumberUtil.isCreatable(txt)) return;
                    double val = Double.parseDouble(txt);
                    // On out-of-range input the spinner shows the bound and the saved value stays
                    // as it was: with a minimum of 0, entering -5 shows 0 and the listener is not
                    // called.
                    if (val > Double.parseDouble(model.getMaximum().toString())) {
                        spinner.setValue(model.getMaximum());
                        return;
                    }
                    if (val < Double.parseDouble(model.getMinimum().toString())) {
                        spinner.setValue(model.getMinimum());
                        return;
                    }
                    // Counts the characters after the first '.': with 1 digit, "2.75" has 2, so
                    // the spinner gets NumberUtil.floor(2.75, 1) and nothing is committed.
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
                    textField.setBackground(null);
                    double oldVal = savedValue.get();
                    // The new value is saved before stopCellEditing so that the deferred reset
                    // writes it back instead of the previous value.
                    savedValue.set(val);
                    spinner.setValue(val);
                    stopCellEditing();
                    if (listener != null) {
                        // Called after editing has stopped, with the value saved before this
                        // commit as the old value.
                        listener.changed(oldVal, val);
                    }
                } else {
                    // Highlight text that differs from the committed value
                    String formatV = textField.getFormatter().valueToString(savedValue.doubleValue());
                    if (!textField.getText().equals(formatV)) {
                        // The field stays yellow until a commit or stopCellEditing clears it.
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
                // Unlike SpinnerEditor there is no protect window, so any focus loss ends editing.
                stopCellEditing();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The value, row and column are ignored; the same panel is returned each time, with the
        // spinner holding its last saved value.
        return panel;
    }

    @Override
    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            // A single click starts editing, and non-mouse events always do.
            return ((MouseEvent) evt).getClickCount() >= 1;
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        super.stopCellEditing();
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setBackground(null);
        double savedVal = savedValue.doubleValue();
        // The reset is deferred with invokeLater, so it runs after the current event has finished;
        // savedVal is read now, so a later commit does not change what this reset writes.
        SwingUtilities.invokeLater(() -> spinner.setValue(savedVal));
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the column name from the label, not the number; the number reaches callers only
        // through the listener.
        return label.getText();
    }

    /**
     * Null factories leave the spinner without arrow buttons, as in SpinnerEditor.MyUI.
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
