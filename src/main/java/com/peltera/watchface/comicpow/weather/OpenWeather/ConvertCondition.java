package com.peltera.watchface.comicpow.weather.OpenWeather;

/**
 * Maps an OpenWeatherMap condition id to the face's weather image code. Several ids share a code,
 * e.g. 781, 900-902 and 961-962 all give 2.
 */
public class ConvertCondition {
	// Maps an OpenWeatherMap condition id to the face's weather image code.
	public static int ConvertConditionResult(int WeatherCondition){
		int image;
		// Ranges are disjoint, so branch order does not change the result. Ids in the gaps, such
		// as 233-299, 505-510 or 613-614, match no branch.
		if(WeatherCondition >= 200 && WeatherCondition <= 232){
			// thunderstorm
			image = 4;
		}
		else if(WeatherCondition >= 300 && WeatherCondition <= 321){
			// light intensity drizzle
			image = 9;
		}
		else if(WeatherCondition >= 500 && WeatherCondition <= 501){
			// light rain
			image = 11;
		}
		else if(WeatherCondition >= 502 && WeatherCondition <= 504){
			// heavy rain
			image = 12;
		}
		else if(WeatherCondition == 511){
			// freezing rain
			image = 10;
		}
		else if(WeatherCondition >= 520 && WeatherCondition <= 521){
			// light shower rain
			image = 11;
		}
		else if(WeatherCondition >= 522 && WeatherCondition <= 531){
			// heavy shower rain
			image = 12;
		}
		else if(WeatherCondition == 600){
			// light snow
			image = 14;
		}
		else if(WeatherCondition == 601){
			// snow
			image = 16;
		}
		else if(WeatherCondition == 602){
			// heavy snow
			image = 41;
		}
		else if(WeatherCondition >= 611 && WeatherCondition <= 612){
			// sleet
			image = 8;
		}
		else if(WeatherCondition >= 615 && WeatherCondition <= 620){
			// light rain snow
			image = 5;
		}
		else if(WeatherCondition >= 621 && WeatherCondition <= 622){
			// shower snow
			image = 10;
		}
		else if(WeatherCondition >= 701 && WeatherCondition <= 771){
			// mist atmosphere fog
			image = 15;
		}
		else if(WeatherCondition == 781){
			// tornado extreme
			image = 2;
		}
		else if(WeatherCondition == 800){
			// clear sky
			image = 32;
		}
		else if(WeatherCondition >= 801 && WeatherCondition <= 804){
			// clouds
			image = 44;
		}
		else if(WeatherCondition >= 900 && WeatherCondition <= 902){
			// tropical storm
			image = 2;
		}
		else if(WeatherCondition == 903){
			// cold extreme
			image = 25;
		}
		else if(WeatherCondition == 904){
			// hot extreme
			image = 36;
		}
		else if(WeatherCondition == 905){
			// windy extreme
			image = 24;
		}
		else if(WeatherCondition == 906){
			// hail extreme
			image = 17;
		}
		else if(WeatherCondition == 951){
			// calm additional
			image = 44;
		}
		else if(WeatherCondition >= 952 && WeatherCondition <= 955){
			// light breeze
			image = 20;
		}
		else if(WeatherCondition == 956){
			// windy additional
			image = 24;
		}
		else if(WeatherCondition >= 957 && WeatherCondition <= 959){
			// high wind near gale
			image = 24;
		}
		else if(WeatherCondition == 960){
			// thunderstorm additional
			image = 37;
		}
		else if(WeatherCondition == 961 || WeatherCondition == 962){
			// violent storm hurricane
			image = 2;
		}
		else{
			// Returned for every id no branch covers, including negatives and gap ids.
			image = 3200;
		}
		return image;
	}
}
