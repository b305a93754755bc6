/*
 * Holds one parsed current-weather answer, filled field by field through setters. Callers read
 * back the status, message, time fields, humidity, wind direction and condition list directly.
 * Temperature and wind speed can only be read through the unit conversions at the end. Counts, ids
 * and precipitation amounts are kept as strings, and the measured values as doubles.
 */
package com.cynevel.islamiccalendar.weather;

import java.util.List;

/**
 * Current weather as OpenWeatherMap answers it: temperatures in Kelvin, wind speed in metres per
 * second, dt, sunrise and sunset in epoch seconds.
 */
public class WeatherDetail {
	private String cod;
	private String status;
	private String message;
	private String id;
	private String name;
	private String dt;
	private String coordLat;
	private String coordLon;
	/**
	 * Stored in Kelvin; it is read only through getMainTempInCelcius and getMainTempInFahrenheit.
	 */
	private double mainTemp;
	private double mainTempMin;
	private double mainTempMax;
	private double mainHumidity;
	private double mainPressure;
	private double windSpeed;
	private double windDeg;
	private double windGust;
	private String cloudsAll;
	private String rain3h;
	private String rain1h;
	private String snow3h;
	private String snow1h;
	/**
	 * Null until set; the getter returns the same list object that was stored.
	 */
	private List<WeatherCondition> weatherCondition;
	private String sysCountry;
	private String sysSunrise;
	private String sysSunset;

	public void setCod(String cod) {
		this.cod = cod;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDt() {
		return dt;
	}

	public void setDt(String dt) {
		this.dt = dt;
	}

	public void setCoordLat(String coordLat) {
		this.coordLat = coordLat;
	}

	public void setCoordLon(String coordLon) {
		this.coordLon = coordLon;
	}

	public void setMainTemp(double mainTemp) {
		this.mainTemp = mainTemp;
	}

	public void setMainTempMin(double mainTempMin) {
		this.mainTempMin = mainTempMin;
	}

	public void setMainTempMax(double mainTempMax) {
		this.mainTempMax = mainTempMax;
	}

	public double getMainHumidity() {
		return mainHumidity;
	}

	public void setMainHumidity(double mainHumidity) {
		this.mainHumidity = mainHumidity;
	}

	public void setMainPressure(double mainPressure) {
		this.mainPressure = mainPressure;
	}

	public void setWindSpeed(double windSpeed) {
		this.windSpeed = windSpeed;
	}

	public double getWindDeg() {
		return windDeg;
	}

	public void setWindDeg(double windDeg) {
		this.windDeg = windDeg;
	}

	public void setWindGust(double windGust) {
		this.windGust = windGust;
	}

	public void setCloudsAll(String cloudsAll) {
		this.cloudsAll = cloudsAll;
	}

	public void setRain3h(String rain3h) {
		this.rain3h = rain3h;
	}

	public void setRain1h(String rain1h) {
		this.rain1h = rain1h;
	}

	public void setSnow3h(String snow3h) {
		this.snow3h = snow3h;
	}

	public void setSnow1h(String snow1h) {
		this.snow1h = snow1h;
	}

	public List<WeatherCondition> getWeatherCondition() {
		return weatherCondition;
	}

	public void setWeatherCondition(List<WeatherCondition> weatherCondition) {
		this.weatherCondition = weatherCondition;
	}

	public void setSysCountry(String sysCountry) {
		this.sysCountry = sysCountry;
	}

	public String getSysSunrise() {
		return sysSunrise;
	}

	public void setSysSunrise(String sysSunrise) {
		this.sysSunrise = sysSunrise;
	}

	public String getSysSunset() {
		return sysSunset;
	}

	public void setSysSunset(String sysSunset) {
		this.sysSunset = sysSunset;
	}

	/**
	 * Kelvin minus 273.15; for example, 300 K gives 26.85 °C.
	 */
	public double getMainTempInCelcius() {
		return mainTemp - 273.15;
	}

	/**
	 * Builds on the Celsius value: 26.85 × 9 / 5 + 32 = 80.33 °F.
	 */
	public double getMainTempInFahrenheit() {
		return getMainTempInCelcius() * 9 / 5 + 32;
	}

	/**
	 * One metre per second is 3.6 km/h, so 10 m/s gives 36 km/h.
	 */
	public double getWindSpeedInKMPH() {
		return windSpeed * 3.6;
	}

	public double getWindSpeedInMPH() {
		// Metres per second times 3600 seconds, divided by 1609.344 metres per mile; 10 m/s gives
		// about 22.37 mph.
		return windSpeed * 3600 / 1609.344;
	}
}
