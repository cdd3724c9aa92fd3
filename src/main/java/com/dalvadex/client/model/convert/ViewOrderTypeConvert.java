/*
 * Shows a ViewOrderTypeEnum as the shared bundle text stored under its constant name, and
 * ConverterFactory holds one shared instance of it.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.ViewOrderTypeEnum;

public class ViewOrderTypeConvert extends javafx.util.StringConverter<ViewOrderTypeEnum> {

    @Override
    public String toString(ViewOrderTypeEnum object) {
        // A name absent from the bundle throws MissingResourceException.
        return FxmlBeanConfiguration.resourceBundle.getString(object.name());
    }

    @Override
    public ViewOrderTypeEnum fromString(String string) {
        return null;
    }

}
