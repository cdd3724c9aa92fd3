/*
 * Column header renderer that stacks the model's column name above a spinner using a
 * caller-supplied SpinnerNumberModel. The header is coloured by column group and by call or put
 * side, with all layout and colours fixed in the constructor. getTableCellRendererComponent
 * ignores the cell arguments. It only makes sure the spinner still uses the button-less MyUI and
 * that its text is centred, then returns the same panel.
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

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.table.TableCellRenderer;

import sun.swing.DefaultLookup;

public class SpinnerHeaderRenderer extends JPanel implements TableCellRenderer {
    private JLabel label;
    private final JSpinner spinner = new JSpinner();
    protected TStructureJtableModel jtableModel;
    /**
     * One MyUI instance per renderer; getTableCellRendererComponent compares the spinner's UI to
     * it by identity to detect a replaced UI.
     */
    private MyUI myUI = new MyUI();

    public SpinnerHeaderRenderer(TStructureJtableModel jtableModel, SpinnerNumberModel model, TStructureColumn column, int digits, boolean isCall) {
        this.jtableModel = jtableModel;
        spinner.setModel(model);
        SwingUtils.initSpinnerDigits(spinner, digits);
        label = new JLabel(jtableModel.getColumnName(column));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ColorStyle.TABLE_HEADER);
        // isCall is a primitive here, so every header label is red for call or blue for put.
        if (isCall) {
            label.setForeground(Color.RED);
        } else {
            label.setForeground(Color.BLUE);
        }
        this.setBorder(new CompoundBorder(DefaultLookup.getBorder(this, getUI(), "TableHeader.cellBorder"), new EmptyBorder(0, -2, 0, 1)));
        this.setLayout(new BorderLayout(0, 0));
        this.add(label, BorderLayout.NORTH);
        this.add(spinner, BorderLayout.SOUTH);
        // The cast assumes the spinner's editor, including any set by
        // SwingUtils.initSpinnerDigits, extends JSpinner.DefaultEditor. The text field is coloured
        // with the panel so the spinner blends into the header.
        JFormattedTextField textField = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        if (TStructureColumnGroup.QUOTE_SET.contains(column)) {
            this.setBackground(ColorStyle.HEADER_QUOTE);
            textField.setBackground(ColorStyle.HEADER_QUOTE);
        } else if (TStructureColumnGroup.EE_SET.contains(column)) {
            this.setBackground(ColorStyle.HEADER_EE);
            textField.setBackground(ColorStyle.HEADER_EE);
        } else {
            this.setBackground(null);
            textField.setBackground(null);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // If the spinner's UI has been swapped, for example by a look-and-feel update, MyUI is
        // installed again. The identity check avoids reinstalling it on every paint.
        if (spinner.getUI() != myUI) {
            spinner.setUI(myUI);
        }
        JFormattedTextField textField = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }

    /**
     * Spinner UI without arrow buttons: BasicSpinnerUI does not add a null next or previous
     * button, so only the editor remains.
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
