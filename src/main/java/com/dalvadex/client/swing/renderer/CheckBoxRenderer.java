/*
 * Renders a boolean cell as a centred check box inside a panel, painting both with the same
 * striped or selected background as the text cells. The table paints the returned panel rather
 * than the label inherited from DefaultTableRenderer. The same pair of components is reused for
 * every cell.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.swing.SwingUtils;
import com.dalvadex.client.swing.TStructureJtableModel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class CheckBoxRenderer extends DefaultTableRenderer {
    private JPanel componentPanel;
    private JCheckBox checkBox;

    public CheckBoxRenderer(TStructureJtableModel jtableModel) {
        componentPanel = new JPanel(new GridBagLayout());
        checkBox = new JCheckBox();
        checkBox.setSelectedIcon(SwingUtils.selected);
        checkBox.setIcon(SwingUtils.unselected);
        checkBox.setVerticalAlignment(SwingConstants.CENTER);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        componentPanel.add(checkBox);

        this.jtableModel = jtableModel;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A null cell returns no component at all rather than a blank one. A non-null value must
        // be a Boolean, or the cast below fails.
        if (value == null) {
            return null;
        }
        // Styles the inherited label as well, although only the panel is returned.
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        checkBox.setSelected((boolean) value);

        // Both components get the stripe colour, because the check box paints its own background
        // over the panel.
        defaultStyle(checkBox, row, isSelected);
        defaultStyle(componentPanel, row, isSelected);

        // 表格数据
        return componentPanel;
    }

    /**
     * Returns the shared check box, whose selected state reflects only the most recently rendered
     * cell.
     */
    public JCheckBox getCheckBox() {
        return checkBox;
    }
}
