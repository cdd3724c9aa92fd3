/*
 * Converts an integer date written as eight digits, year then month then day, to and from a
 * dash-separated text form.
 */
package com.dalvadex.client.model.convert;

import com.google.common.base.Joiner;

import java.util.Arrays;

public class MaturityDateConverter extends javafx.util.StringConverter<Integer> {

	@Override
	public String toString(Integer object) {
		if (object == null) {
			return null;
		}
		String tmp = String.valueOf(object);
		// Values under eight digits yield null, so 12345678 becomes "1234-56-78" and any digits
		// after the eighth are dropped.
		if (tmp.length() < 8) {
			return null;
		} else {
			return Joiner.on("-").join(Arrays.asList(tmp.substring(0, 4), tmp.substring(4, 6), tmp.substring(6, 8)));
		}
	}

	@Override
	public Integer fromString(String string) {
		// Removes every dash and parses the rest, so "1234-56-78" returns 12345678, and text that
		// is not numeric throws NumberFormatException.
		return Integer.valueOf(string.replaceAll("-", ""));
	}

}
