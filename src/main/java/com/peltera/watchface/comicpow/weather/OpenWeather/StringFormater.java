package com.peltera.watchface.comicpow.weather.OpenWeather;

public class StringFormater {
	public static String capitalize(String s){
		// Throws on null. split drops trailing empty strings, so trailing spaces are lost, and ""
		// gives [""].
		String[] s1 = s.split(" ");
		StringBuilder decribe = new StringBuilder();
		// If the first word is empty (leading space or empty input), the result is "" even when
		// later words exist. Example: "light RAIN" gives "Light Rain".
		if(s1[0].length() > 0){
			decribe.append(Character.toUpperCase(s1[0].charAt(0)));
			decribe.append(s1[0].subSequence(1, s1[0].length()).toString().toLowerCase());
			for(int i = 1; i < s1.length; i++){
				decribe.append(" ");
				// consecutive spaces produce empty words
				if(s1[i].length() > 0){
					decribe.append(Character.toUpperCase(s1[i].charAt(0)));
					decribe.append(s1[i].subSequence(1, s1[i].length()).toString().toLowerCase());
				}
			}
		}
		return decribe.toString();
	}
}
