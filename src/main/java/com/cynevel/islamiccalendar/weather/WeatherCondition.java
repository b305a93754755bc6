package com.cynevel.islamiccalendar.weather;

/**
 * One entry of the "weather" array of an OpenWeatherMap answer, with the icon's image bytes once
 * fetched.
 */
public class WeatherCondition {
	private String weatherId;
	private String weatherMain;
	private String weatherDescription;
	private String weatherIcon;
	private byte[] weatherIconData;

	public String getWeatherId() {
		return weatherId;
	}

	public void setWeatherId(String weatherId) {
		this.weatherId = weatherId;
	}

	public void setWeatherMain(String weatherMain) {
		this.weatherMain = weatherMain;
	}

	public void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}

	public void setWeatherIconData(byte[] weatherIconData) {
		this.weatherIconData = weatherIconData;
	}
}
