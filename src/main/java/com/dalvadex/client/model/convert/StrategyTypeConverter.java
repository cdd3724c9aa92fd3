/*
 * Shows a StrategyType as the shared bundle text stored under its enum constant name, and parsing
 * text back returns null.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.common.messages.StrategyType;

public class StrategyTypeConverter extends javafx.util.StringConverter<StrategyType> {

    @Override
    public String toString(StrategyType object) {
        // There is no fallback, so a name absent from the bundle throws MissingResourceException.
        return FxmlBeanConfiguration.resourceBundle.getString(object.name());
    }

    @Override
    public StrategyType fromString(String string) {
        return null;
    }

}
