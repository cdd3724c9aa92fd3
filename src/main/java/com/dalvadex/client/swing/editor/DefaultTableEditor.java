package com.dalvadex.client.swing.editor;

import com.dalvadex.client.controls.ColorStyle;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

/**
 * Base of the T-graph cell editors. The editors report each change to their own listener, and the
 * table model takes no values, so there is no editor value to hand back.
 */
public abstract class DefaultTableEditor extends AbstractCellEditor implements TableCellEditor {

    @Override
    public Object getCellEditorValue() {
        return null;
    }

    /**
     * The same row colours as the renderers, so an editor blends into its row.
     */
    public void defaultStyle(Component component, int row, boolean isSelected) {
        if (isSelected) {
            component.setBackground(ColorStyle.SELECTED);
        } else if (row % 2 == 0) {
            component.setBackground(ColorStyle.ROW_ODD);
        } else {
            component.setBackground(ColorStyle.ROW_EVEN);
        }
    }
}
