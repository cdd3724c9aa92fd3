/*
 * Two x-axis options, each with a string code that get maps back to its constant.
 */
package com.dalvadex.client.model.enums;

public enum VolatilityCurveXAxis {
	STRIKE_PRICE("StrikePrice"), LOG_MONEYNESS("LogMoneyness");

	private String value;

	VolatilityCurveXAxis(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns null for an unknown or null code.
	 */
	public static VolatilityCurveXAxis get(String value) {
		for (VolatilityCurveXAxis volatilityCurveXAxis : values()) {
			if (volatilityCurveXAxis.getValue().equals(value)) {
				return volatilityCurveXAxis;
			}
		}
		return null;
	}
}
