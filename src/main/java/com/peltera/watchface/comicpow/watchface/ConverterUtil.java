package com.peltera.watchface.comicpow.watchface;

public class ConverterUtil {
	/** Whole degrees, rounded: 70 °F gives 21 °C. */
	public static int convertFahrenheitToCelsius(int fahrenheit) {
		return Math.round((fahrenheit - 32) * 5f / 9f);
	}
}
