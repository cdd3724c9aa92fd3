/*
 * Shows a HedgeTarget as the bundle text stored under its enum constant name, or as the name
 * itself when that text is empty.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.common.messages.HedgeTarget;

import org.apache.commons.lang3.StringUtils;

public class HedgeTargetConverter extends javafx.util.StringConverter<HedgeTarget> {

    @Override
    public String toString(HedgeTarget object) {
        String key = object.name();
        // A missing key is not caught here, because getString throws MissingResourceException, so
        // only an empty bundle value falls back to the name.
        String text = FxmlBeanConfiguration.resourceBundle.getString(key);
        if (StringUtils.isEmpty(text)) {
            return key;
        } else {
            return text;
        }
    }

    @Override
    public HedgeTarget fromString(String string) {
        return null;
    }

}
