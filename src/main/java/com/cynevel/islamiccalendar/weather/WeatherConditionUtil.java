/*
 * Maps weather condition codes, given as strings, to Android string resource ids for a text
 * description, a daytime icon and a night icon. The three resource arrays run parallel to
 * CONDITION_CODES, so the entry at index i in each belongs to the code at index i. Every lookup
 * finds that index by a linear scan and reads the matching array. getWeatherIconResourceId picks
 * the day or night table from the sunrise and sunset held in a WeatherDetail. getWeatherIconList
 * turns the tables into list items for WeatherIconListAdapter. The methods here only read the
 * static tables.
 */
package com.cynevel.islamiccalendar.weather;

import com.cynevel.islamiccalendar.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherConditionUtil
{
	/**
	 * Lookup keys, compared with String.equals, so a code must match exactly: "800" is found, but
	 * "0800" or "800 " is not. Adding a code means inserting its resource ids at the same index in
	 * all three arrays below; otherwise every later code's lookup returns entries that belong to a
	 * different code.
	 */
	private static String[] CONDITION_CODES = new String[] {
		"200","201","202","210","211","212","221",
		"230","231","232",
		"300","301","302","310","311","312","313","314","321",
		"500","501","502","503","504","511","520","521","522","531",
		"600","601","602","611","612","615","616","620","621","622",
		"701","711","721","731","741","751","761","762","771","781",
		"800","801","802","803","804",
		"900","901","902","903","904","905","906",
		"950","951","952","953","954","955","956","957","958","959","960","961","962"};
	/**
	 * Description string resources, index-aligned with CONDITION_CODES. For example, "800" sits at
	 * index 49 because 7+3+9+10+10+10 codes come before it, so its description is
	 * DESCRIPTION_RES_IDS[49].
	 */
	private static int[] DESCRIPTION_RES_IDS = new int[] {
		R.string.weather_desc_200,R.string.weather_desc_201,R.string.weather_desc_202,R.string.weather_desc_210,R.string.weather_desc_211,R.string.weather_desc_212,R.string.weather_desc_221,
		R.string.weather_desc_230,R.string.weather_desc_231,R.string.weather_desc_232,
		R.string.weather_desc_300,R.string.weather_desc_301,R.string.weather_desc_302,R.string.weather_desc_310,R.string.weather_desc_311,R.string.weather_desc_312,R.string.weather_desc_313,R.string.weather_desc_314,R.string.weather_desc_321,
		R.string.weather_desc_500,R.string.weather_desc_501,R.string.weather_desc_502,R.string.weather_desc_503,R.string.weather_desc_504,R.string.weather_desc_511,R.string.weather_desc_520,R.string.weather_desc_521,R.string.weather_desc_522,R.string.weather_desc_531,
		R.string.weather_desc_600,R.string.weather_desc_601,R.string.weather_desc_602,R.string.weather_desc_611,R.string.weather_desc_612,R.string.weather_desc_615,R.string.weather_desc_616,R.string.weather_desc_620,R.string.weather_desc_621,R.string.weather_desc_622,
		R.string.weather_desc_701,R.string.weather_desc_711,R.string.weather_desc_721,R.string.weather_desc_731,R.string.weather_desc_741,R.string.weather_desc_751,R.string.weather_desc_761,R.string.weather_desc_762,R.string.weather_desc_771,R.string.weather_desc_781,
		R.string.weather_desc_800,R.string.weather_desc_801,R.string.weather_desc_802,R.string.weather_desc_803,R.string.weather_desc_804,
		R.string.weather_desc_900,R.string.weather_desc_901,R.string.weather_desc_902,R.string.weather_desc_903,R.string.weather_desc_904,R.string.weather_desc_905,R.string.weather_desc_906,
		R.string.weather_desc_950,R.string.weather_desc_951,R.string.weather_desc_952,R.string.weather_desc_953,R.string.weather_desc_954,R.string.weather_desc_955,R.string.weather_desc_956,R.string.weather_desc_957,R.string.weather_desc_958,R.string.weather_desc_959,R.string.weather_desc_960,R.string.weather_desc_961,R.string.weather_desc_962};
	/**
	 * Day icon resources are strings, not drawables; WeatherIconListAdapter shows them as text in
	 * an icon font.
	 */
	private static int[] WEATHER_ICON_DAY_RES_IDS = new int[] {
		R.string.weather_icon_day_200,R.string.weather_icon_day_201,R.string.weather_icon_day_202,R.string.weather_icon_day_210,R.string.weather_icon_day_211,R.string.weather_icon_day_212,R.string.weather_icon_day_221,
		R.string.weather_icon_day_230,R.string.weather_icon_day_231,R.string.weather_icon_day_232,
		R.string.weather_icon_day_300,R.string.weather_icon_day_301,R.string.weather_icon_day_302,R.string.weather_icon_day_310,R.string.weather_icon_day_311,R.string.weather_icon_day_312,R.string.weather_icon_day_313,R.string.weather_icon_day_314,R.string.weather_icon_day_321,
		R.string.weather_icon_day_500,R.string.weather_icon_day_501,R.string.weather_icon_day_502,R.string.weather_icon_day_503,R.string.weather_icon_day_504,R.string.weather_icon_day_511,R.string.weather_icon_day_520,R.string.weather_icon_day_521,R.string.weather_icon_day_522,R.string.weather_icon_day_531,
		R.string.weather_icon_day_600,R.string.weather_icon_day_601,R.string.weather_icon_day_602,R.string.weather_icon_day_611,R.string.weather_icon_day_612,R.string.weather_icon_day_615,R.string.weather_icon_day_616,R.string.weather_icon_day_620,R.string.weather_icon_day_621,R.string.weather_icon_day_622,
		R.string.weather_icon_day_701,R.string.weather_icon_day_711,R.string.weather_icon_day_721,R.string.weather_icon_day_731,R.string.weather_icon_day_741,R.string.weather_icon_day_751,R.string.weather_icon_day_761,R.string.weather_icon_day_762,R.string.weather_icon_day_771,R.string.weather_icon_day_781,
		R.string.weather_icon_day_800,R.string.weather_icon_day_801,R.string.weather_icon_day_802,R.string.weather_icon_day_803,R.string.weather_icon_day_804,
		R.string.weather_icon_day_900,R.string.weather_icon_day_901,R.string.weather_icon_day_902,R.string.weather_icon_day_903,R.string.weather_icon_day_904,R.string.weather_icon_day_905,R.string.weather_icon_day_906,
		R.string.weather_icon_day_950,R.string.weather_icon_day_951,R.string.weather_icon_day_952,R.string.weather_icon_day_953,R.string.weather_icon_day_954,R.string.weather_icon_day_955,R.string.weather_icon_day_956,R.string.weather_icon_day_957,R.string.weather_icon_day_958,R.string.weather_icon_day_959,R.string.weather_icon_day_960,R.string.weather_icon_day_961,R.string.weather_icon_day_962};
	/**
	 * Night icon resources, aligned to the same indices as the day table, so a code's night icon
	 * sits at the same position as its day icon.
	 */
	private static int[] WEATHER_ICON_NIGHT_RES_IDS = new int[] {
		R.string.weather_icon_night_200,R.string.weather_icon_night_201,R.string.weather_icon_night_202,R.string.weather_icon_night_210,R.string.weather_icon_night_211,R.string.weather_icon_night_212,R.string.weather_icon_night_221,
		R.string.weather_icon_night_230,R.string.weather_icon_night_231,R.string.weather_icon_night_232,
		R.string.weather_icon_night_300,R.string.weather_icon_night_301,R.string.weather_icon_night_302,R.string.weather_icon_night_310,R.string.weather_icon_night_311,R.string.weather_icon_night_312,R.string.weather_icon_night_313,R.string.weather_icon_night_314,R.string.weather_icon_night_321,
		R.string.weather_icon_night_500,R.string.weather_icon_night_501,R.string.weather_icon_night_502,R.string.weather_icon_night_503,R.string.weather_icon_night_504,R.string.weather_icon_night_511,R.string.weather_icon_night_520,R.string.weather_icon_night_521,R.string.weather_icon_night_522,R.string.weather_icon_night_531,
		R.string.weather_icon_night_600,R.string.weather_icon_night_601,R.string.weather_icon_night_602,R.string.weather_icon_night_611,R.string.weather_icon_night_612,R.string.weather_icon_night_615,R.string.weather_icon_night_616,R.string.weather_icon_night_620,R.string.weather_icon_night_621,R.string.weather_icon_night_622,
		R.string.weather_icon_night_701,R.string.weather_icon_night_711,R.string.weather_icon_night_721,R.string.weather_icon_night_731,R.string.weather_icon_night_741,R.string.weather_icon_night_751,R.string.weather_icon_night_761,R.string.weather_icon_night_762,R.string.weather_icon_night_771,R.string.weather_icon_night_781,
		R.string.weather_icon_night_800,R.string.weather_icon_night_801,R.string.weather_icon_night_802,R.string.weather_icon_night_803,R.string.weather_icon_night_804,
		R.string.weather_icon_night_900,R.string.weather_icon_night_901,R.string.weather_icon_night_902,R.string.weather_icon_night_903,R.string.weather_icon_night_904,R.string.weather_icon_night_905,R.string.weather_icon_night_906,
		R.string.weather_icon_night_950,R.string.weather_icon_night_951,R.string.weather_icon_night_952,R.string.weather_icon_night_953,R.string.weather_icon_night_954,R.string.weather_icon_night_955,R.string.weather_icon_night_956,R.string.weather_icon_night_957,R.string.weather_icon_night_958,R.string.weather_icon_night_959,R.string.weather_icon_night_960,R.string.weather_icon_night_961,R.string.weather_icon_night_962};
		
	/**
	 * Every method is static, so an instance carries no state of its own.
	 */
	public WeatherConditionUtil() 
	{
	}
	
	/**
	 * Returns the description resource id for the code, or -1 when the code is not in
	 * CONDITION_CODES. A null code also yields -1, because code.equals(null) is false for every
	 * entry. The codes are unique, so the first match that breaks the scan is the only one.
	 */
	public static int getDescriptionResourceId(String conditionCode)
	{
		int resId = -1;
		int max = CONDITION_CODES.length;
		for (int i=0; i<max; i++) {
			String code = CONDITION_CODES[i];
			if (code.equals(conditionCode)) {
				resId = DESCRIPTION_RES_IDS[i];
				break;
			}
		}
		
		return resId;
	}
	
	/**
	 * Uses the same scan as getDescriptionResourceId but reads the day icon table; it returns -1
	 * for an unknown or null code.
	 */
	public static int getDayWeatherIconResourceId(String conditionCode)
	{
		int resId = -1;
		int max = CONDITION_CODES.length;
		for (int i=0; i<max; i++) {
			String code = CONDITION_CODES[i];
			if (code.equals(conditionCode)) {
				resId = WEATHER_ICON_DAY_RES_IDS[i];
				break;
			}
		}
		
		return resId;
	}
	
	/**
	 * Uses the same scan against the night icon table, returning -1 for an unknown or null code.
	 */
	public static int getNightWeatherIconResourceId(String conditionCode)
	{
		int resId = -1;
		int max = CONDITION_CODES.length;
		for (int i=0; i<max; i++) {
			String code = CONDITION_CODES[i];
			if (code.equals(conditionCode)) {
				resId = WEATHER_ICON_NIGHT_RES_IDS[i];
				break;
			}
		}
		
		return resId;
	}
	
	/**
	 * Chooses the day or night icon for the code from the current time and the sunrise and sunset
	 * stored in _weather, which must not be null. When either time is missing, the day icon is
	 * used. An unknown code still gives -1 on every path.
	 */
	public static int getWeatherIconResourceId(String conditionCode, WeatherDetail _weather)
	{
		int resId = -1;
		// Current time in epoch milliseconds, the unit that sunrise and sunset are converted to
		// below.
		long date = (new Date()).getTime();
		if (_weather.getSysSunrise() != null && _weather.getSysSunset() != null) {
			// Sunrise and sunset are held as epoch seconds in string form, so they are scaled by
			// 1000 to milliseconds; for example, "1000" becomes 1000000. A non-numeric value makes
			// Long.parseLong throw NumberFormatException, which is not caught here.
			long sunrise = Long.parseLong(_weather.getSysSunrise())*1000L;
			long sunset = Long.parseLong(_weather.getSysSunset())*1000L;
			// Day runs from sunrise inclusive up to sunset exclusive; any time before sunrise or
			// from sunset on gives the night icon. Both bounds come from one stored WeatherDetail,
			// so once the current time passes its sunset, the result stays night until that detail
			// is replaced.
			if (date >= sunrise && date < sunset) {
				resId = getDayWeatherIconResourceId(conditionCode);
			} else {
				resId = getNightWeatherIconResourceId(conditionCode);
			}
		} else {
			resId = getDayWeatherIconResourceId(conditionCode);
		}
		return resId;
	}
	
	/**
	 * Builds one item per condition code with its day icon, then a second pass appends one item
	 * per code with its night icon. For n codes, the list therefore holds 2n items: day entries at
	 * indices 0..n-1 and night entries at n..2n-1. Each call returns a new ArrayList.
	 */
	public static List<WeatherIconListItem> getWeatherIconList() 
	{
		List<WeatherIconListItem> weatherIconListItemsSet = new ArrayList<WeatherIconListItem>();
		int max = CONDITION_CODES.length;
		for (int i=0; i<max; i++) {
			WeatherIconListItem _weatherIconItem = new WeatherIconListItem();
			// Items carry resource ids, not text; WeatherIconListAdapter resolves them through
			// Context.getString when it draws the row.
			_weatherIconItem.setConditionName(DESCRIPTION_RES_IDS[i]);
			_weatherIconItem.setConditionIcon(WEATHER_ICON_DAY_RES_IDS[i]);
			weatherIconListItemsSet.add(_weatherIconItem);
		}
		// The second pass uses the same code order, so item n+i is the night variant of item i.
		for (int i=0; i<max; i++) {
			WeatherIconListItem _weatherIconItem = new WeatherIconListItem();
			_weatherIconItem.setConditionName(DESCRIPTION_RES_IDS[i]);
			_weatherIconItem.setConditionIcon(WEATHER_ICON_NIGHT_RES_IDS[i]);
			weatherIconListItemsSet.add(_weatherIconItem);
		}
		return weatherIconListItemsSet;
	}

}
