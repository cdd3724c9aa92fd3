/*
 * Display-only converter that shows the localized text for a string key when the shared resource
 * bundle has one, and the key itself otherwise.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;

public class ExchangeConverter extends javafx.util.StringConverter<String> {

	@Override
	public String toString(String object) {
		// Null stays null, and containsKey is checked first so an unknown key falls back to the
		// raw value instead of making getString throw.
		if (object == null) {
			return null;
		} else if (FxmlBeanConfiguration.resourceBundle.containsKey(object)) {
			return FxmlBeanConfiguration.resourceBundle.getString(object);
		} else {
			return object;
		}
	}

	@Override
	public String fromString(String string) {
		return null;
	}

}
