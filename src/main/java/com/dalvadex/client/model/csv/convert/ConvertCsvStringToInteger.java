/*
 * Opencsv converter turning a CSV text cell into an int; empty or unparsable cells become 0.
 */
package com.dalvadex.client.model.csv.convert;

import com.opencsv.bean.AbstractBeanField;
import com.dalvadex.common.util.NumberUtil;

import org.apache.commons.lang3.StringUtils;

public class ConvertCsvStringToInteger<T, I> extends AbstractBeanField<T, I> {

	@Override
	protected Object convert(String value) {
		if (StringUtils.isNotEmpty(value)) {
			value = value.trim().replaceAll(",", "");
			if (NumberUtil.isCreatable(value)) {
				// intValue() narrows whatever Number type createNumber returns.
				return NumberUtil.createNumber(value).intValue();
			}
		}
		return 0;
	}

}
