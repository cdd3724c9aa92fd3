/*
 * Formats hedge price cells with the instrument's price scale, plus one digit for the HEDGE_MID
 * column. For each cell it maps the view row and column to model indices and fetches the row's
 * TStructure from the table model. It then looks up the instrument by the row's call product id,
 * so put-side columns are formatted with the call product's scale too.
 */
package com.dalvadex.client.swing.renderer;

import com.dalvadex.client.model.enums.TStructureColumn;
import com.dalvadex.client.model.view.TStructure;
import com.dalvadex.client.swing.TStructureJtableModel;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JTable;

public class HedgePriceRenderer extends DefaultTableRenderer {
    public HedgePriceRenderer(TStructureJtableModel jtableModel) {
        this.jtableModel = jtableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.initTableCellStyle(table, value, isSelected, hasFocus, row, column);
        Double item = (Double) value;
        if (item != null && !item.isNaN()) {
            DecimalFormat decimalFormat = null;
            int modelRow = table.convertRowIndexToModel(row);
            TStructure tStructure = jtableModel.getRowAt(modelRow);
            ProductDataDto productData = InstrumentManager.getInstrument(tStructure.getCallProductId());
            int modelCol = table.convertColumnIndexToModel(column);
            String columnKey = jtableModel.getColumnKey(modelCol);
            if (productData != null) {
                // Example: a price scale of 2 calls getDecimalFormatter(2) for ordinary hedge
                // columns and getDecimalFormatter(3) for HEDGE_MID.
                int digits = productData.getPriceScale();
                if (TStructureColumn.HEDGE_MID.getColumnKey().equals(columnKey))
                    digits++;
                decimalFormat = FormatUtil.getDecimalFormatter(digits);
            }
            // When InstrumentManager returns no instrument for the id, the raw double is shown
            // through String.valueOf, e.g. 12.5 as "12.5".
            if (decimalFormat != null)
                this.setText(decimalFormat.format(BigDecimal.valueOf(item)));
            else
                this.setText(String.valueOf(item));
        } else {
            this.setText(null);
        }
        return this;
    }
}
