/*
 * Maps a string key to its text in the resource bundle given at construction, so a missing key
 * throws MissingResourceException, and fromString returns null.
 */
package com.dalvadex.client.model.convert;

import java.util.ResourceBundle;

public class StringConverter extends javafx.util.StringConverter<String> {

	private ResourceBundle resourceBundle;

	public StringConverter(ResourceBundle resourceBundle) {
		super();
		this.resourceBundle = resourceBundle;
	}

	@Override
	public String toString(String object) {
		return resourceBundle.getString(object);
	}

	@Override
	public String fromString(String string) {
		return null;
	}

}
