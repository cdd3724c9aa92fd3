/*
 * Shows an OrderType as the string returned by its getKey(), with no translation, and returns null
 * when asked to parse text back.
 */
package com.dalvadex.client.model.convert;

import com.dalvadex.client.model.OrderType;

import java.util.ResourceBundle;

public class OrderTypeConverter extends javafx.util.StringConverter<OrderType> {

	private ResourceBundle resourceBundle;

	public OrderTypeConverter(ResourceBundle resourceBundle) {
		super();
		this.resourceBundle = resourceBundle;
	}

	@Override
	public String toString(OrderType object) {
		return object.getKey();
	}

	@Override
	public OrderType fromString(String string) {
		return null;
	}

}
