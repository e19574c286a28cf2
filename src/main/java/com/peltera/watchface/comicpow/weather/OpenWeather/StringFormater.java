/*
 * Turns a space-separated phrase into title case: each word gets an upper-case first character and
 * a lower-cased rest, and the single spaces between words are kept.
 */
package com.peltera.watchface.comicpow.weather.OpenWeather;

public class StringFormater {
	public static String capitalize(String s){
		String[] words = s.split(" ");
		StringBuilder capitalized = new StringBuilder();
		// If the first word is empty, the result is empty, so " rain" returns "".
		if(words[0].length() > 0){
			capitalized.append(Character.toUpperCase(words[0].charAt(0)));
			capitalized.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
			for(int i = 1; i < words.length; i++){
				capitalized.append(" ");
				// consecutive spaces produce empty words
				if(words[i].length() > 0){
					capitalized.append(Character.toUpperCase(words[i].charAt(0)));
					capitalized.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
				}
			}
		}
		return capitalized.toString();
	}
}
