/*
 * Shows a PortfolioProperty by its name for display, and parsing text back returns null.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.model.user.PortfolioProperty;

public class PortfolioConverter extends javafx.util.StringConverter<PortfolioProperty> {

	@Override
	public String toString(PortfolioProperty object) {
		return object.getName();
	}

	@Override
	public PortfolioProperty fromString(String string) {
		return null;
	}

}
