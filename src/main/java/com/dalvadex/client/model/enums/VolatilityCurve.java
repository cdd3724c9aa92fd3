/*
 * Names the volatility curves by their string codes and maps a code back to its constant.
 */
package com.dalvadex.client.model.enums;

public enum VolatilityCurve {
	C_A("c.A"),
	C_M("c.M"),
	C_B("c.B"),
	C_L("c.L"),
	P_A("p.A"),
	P_M("p.M"),
	P_B("p.B"),
	P_L("p.L"),
	T_A("t.A"),
	T_M("t.M"),
	T_B("t.B"),
	O_A("o.A"),
	O_B("o.B"),
	O_M("o.M"),
	TEMP_T_A("temp_t.A"),
	TEMP_T_B("temp_t.B"),
	TEMP_T_M("temp_t.M"),
	H_M("h.M"),
	TEMP_H_M("temp_h.M"),

	MK_1("Mark1"),
	MK_2("Mark2"),
	MK_3("Mark3");

	private String value;

	VolatilityCurve(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Linear scan over values(); the codes are all distinct, so at most one matches, and an
	 * unknown or null code returns null.
	 */
	public static VolatilityCurve get(String value) {
		for (VolatilityCurve volatilityCurve : values()) {
			if (volatilityCurve.getValue().equals(value)) {
				return volatilityCurve;
			}
		}
		return null;
	}
}
