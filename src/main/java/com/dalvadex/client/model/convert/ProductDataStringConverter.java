/*
 * Turns a product id into a display label from its instrument data, while the special value ALL is
 * shown through the resource bundle instead.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.ResourceBundle;

public class ProductDataStringConverter extends javafx.util.StringConverter<String> {

    private final ResourceBundle resourceBundle;

    public ProductDataStringConverter(ResourceBundle resourceBundle) {
        super();
        this.resourceBundle = resourceBundle;
    }

    @Override
    public String toString(String productId) {
        // ALL is handled before the instrument lookup and takes its text from the bundle.
        if ("ALL".equals(productId)) {
            return resourceBundle.getString(productId);
        }
        ProductDataDto pd = InstrumentManager.getInstrument(productId);
        // When the lookup finds nothing, the label is the id followed by two spaces and nothing
        // else.
        return productId + "  " + (pd != null ? pd.getSecurityDesc() : "");
    }

    @Override
    public String fromString(String string) {
        return null;
    }

}
