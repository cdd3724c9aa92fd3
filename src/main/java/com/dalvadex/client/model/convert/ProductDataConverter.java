/*
 * Shows ProductDataDto objects as labels and remembers each label it produces, so fromString can
 * map a label back to the object it came from.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.common.model.dto.ProductDataDto;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ProductDataConverter extends javafx.util.StringConverter<ProductDataDto> {

    /**
     * Maps each label to its object and is filled only by toString, so it grows with each distinct
     * label and is never cleared here.
     */
    private final Map<String, ProductDataDto> map = new HashMap<>();

    private final Locale en = new Locale("en", "US");

    private final ResourceBundle resourceBundle;

    public ProductDataConverter(ResourceBundle resourceBundle) {
        super();
        this.resourceBundle = resourceBundle;
    }

    @Override
    public String toString(ProductDataDto object) {
        if (object == null) {
            return "";
        }
        String key;
        // Under the en_US locale the label is the product id alone, and under any other locale it
        // is the id, two spaces, then the security description.
        if (resourceBundle.getLocale().equals(en)) {
            key = object.getProductId();
        } else {
            key = object.getProductId() + "  " + object.getSecurityDesc();
        }
        map.put(key, object);
        return key;
    }

    @Override
    public ProductDataDto fromString(String string) {
        // Returns null for any label that toString has not produced yet.
        return map.get(string);
    }
}
