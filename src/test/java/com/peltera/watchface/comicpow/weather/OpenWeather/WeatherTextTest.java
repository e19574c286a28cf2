/*
 * Plain JUnit checks of two static helpers: ConvertCondition turns condition ids into face codes,
 * with 3200 for any id in no range, and StringFormater.capitalize title-cases each word.
 */
package com.peltera.watchface.comicpow.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherTextTest {
	@Test
	public void conditionIdsMapToFaceCodesWithGapsUnknown() {
		// 232 and 233 straddle the end of one range, 505 sits in a gap and -1 lies outside all
		// ranges.
		assertEquals(4, ConvertCondition.ConvertConditionResult(200));
		assertEquals(4, ConvertCondition.ConvertConditionResult(232));
		assertEquals(3200, ConvertCondition.ConvertConditionResult(233));
		assertEquals(11, ConvertCondition.ConvertConditionResult(501));
		assertEquals(12, ConvertCondition.ConvertConditionResult(502));
		assertEquals(3200, ConvertCondition.ConvertConditionResult(505));
		assertEquals(10, ConvertCondition.ConvertConditionResult(511));
		assertEquals(16, ConvertCondition.ConvertConditionResult(601));
		assertEquals(32, ConvertCondition.ConvertConditionResult(800));
		assertEquals(44, ConvertCondition.ConvertConditionResult(804));
		assertEquals(2, ConvertCondition.ConvertConditionResult(962));
		assertEquals(3200, ConvertCondition.ConvertConditionResult(-1));
	}

	@Test
	public void capitalizeEachWord() {
		assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
		assertEquals("A  B", StringFormater.capitalize("a  b"));
		// A leading space yields an empty result, while a doubled inner space is kept.
		assertEquals("", StringFormater.capitalize(" leading space"));
		assertEquals("", StringFormater.capitalize(""));
	}
}
