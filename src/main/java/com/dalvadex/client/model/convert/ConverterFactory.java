/*
 * Holds one shared instance of each of three converters in static fields created when the class
 * loads, so callers reuse the same object instead of building new ones.
 */
package com.dalvadex.client.model.convert;

public class ConverterFactory {

	private final static ExchangeConverter exchangeConverter = new ExchangeConverter();

	public static ExchangeConverter getExchangeConverter() {
		return exchangeConverter;
	}

	private final static HedgeTargetConverter hedgeTargetConverter = new HedgeTargetConverter();

	public static HedgeTargetConverter getHedgeTargetConverter() {
		return hedgeTargetConverter;
	}

	private final static ViewOrderTypeConvert viewOrderTypeConvert = new ViewOrderTypeConvert();

	public static ViewOrderTypeConvert getViewOrderTypeConvert() {
		return viewOrderTypeConvert;
	}
	

}
