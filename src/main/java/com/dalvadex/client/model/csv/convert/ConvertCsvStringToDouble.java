/*
 * Opencsv converter turning a CSV text cell into a double; empty or unparsable cells become 0.
 */
package com.dalvadex.client.model.csv.convert;

import com.opencsv.bean.AbstractBeanField;
import com.dalvadex.common.util.NumberUtil;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class ConvertCsvStringToDouble<T, I> extends AbstractBeanField<T, I> {

	@Override
	protected Object convert(String value) {
		if (StringUtils.isNotEmpty(value)) {
			// Commas are stripped so grouped text such as "1,234.5" parses as 1234.5.
			value = value.trim().replaceAll(",", "");
			if (NumberUtil.isCreatable(value)) {
				return new BigDecimal(value).doubleValue();
			}
		}
		return 0d;
	}

}
