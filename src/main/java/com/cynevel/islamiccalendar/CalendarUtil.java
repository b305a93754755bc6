/*
 * Static helpers for an Islamic calendar app, nearly all backed by the default SharedPreferences:
 * day correction, font sizes, notification switches, the current location, a fixed set of numbered
 * recent-location slots, and prayer-calculation settings. getPrayerTimes reads the stored location
 * and method, then takes times from a Singapore table or from a PrayTime configured by the
 * set*FromPreference helpers, and can convert them to 24-hour text. getNextPrayerTimeDetails and
 * getPrayerTimeHolder compare those strings with the current time of day. For events,
 * loadCalendars stores the selected provider calendar IDs once, loadMonthlyEventInstances queries
 * CalendarContract instances for them, and getEvents merges the results with the lazily built
 * static eventMap of Islamic days.
 */
package com.cynevel.islamiccalendar;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.cynevel.islamiccalendar.calendarcontract.Event;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * class holds complex short logic
 * -- corrects date
 * -- retrieve user selected font size values
 * -- isTurnOffNotification
 * -- isLocationInitialized
 * -- getLatitude
 * -- getLocation
 * -- getLocationLong
 * -- setLocation
 * -- setCalculationMethodFromPreference
 * -- defaultCalculationMethod
 * -- getCalculationMethod
 * -- setAsrJuristicFromPreference
 * -- setAdjustHighLatsFromPreference
 * -- setLocationInitialized
 * -- setLatitude
 * -- setLongitude
 * -- updateSummary
 * -- storePreferenceValue
 * -- isPrayerTimeSectionHidden
 * -- getNextPrayerTimeDetail
 * -- etc.
 */
public class CalendarUtil {

	/**
	 * Patterns for all prayer-time strings; parsing with either gives only a time of day on 1
	 * January 1970, so parsed values compare by clock time alone.
	 */
	private static final String FORMAT_12hr = "hh:mm a";
	private static final String FORMAT_24hr = "HH:mm";

	/**
	 * English short day names; getLocalizedDayName recognises exactly these strings, so renaming
	 * one breaks its lookup.
	 */
	public static final String[] WEEKDAYS = { "Sun", "Mon", "Tue", "Wed",
		"Thu", "Fri", "Sat" };
	/**
	 * English month names; getLocalizedGregorianMonthName matches exactly these strings.
	 */
	public static final String[] MONTHS = { "January", "February", "March",
		"April", "May", "June", "July", "August", "September", "October",
		"November", "December" };

	/**
	 * Sixteen compass points clockwise from north in 22.5-degree steps; degToDirectionTextResId
	 * indexes this array modulo 16, so both order and length must stay.
	 */
	public static int[] DIRECTION_TEXT_RES_IDS = {
		R.string.direction_N,
		R.string.direction_NNE,
		R.string.direction_NE,
		R.string.direction_ENE,
		R.string.direction_E,
		R.string.direction_ESE,
		R.string.direction_SE,
		R.string.direction_SSE,
		R.string.direction_S,
		R.string.direction_SSW,
		R.string.direction_SW,
		R.string.direction_WSW,
		R.string.direction_W,
		R.string.direction_WNW,
		R.string.direction_NW,
		R.string.direction_NNW
	};

	/**
	 * Thirty phase string resources running from waxing crescent to new moon; the new-moon
	 * resource appears twice at the end, which fills the thirtieth slot.
	 */
	public static int[] MOON_PHASES = {
		R.string.moon_phase_moon_waxing_cresent_1,
		R.string.moon_phase_moon_waxing_cresent_2,
		R.string.moon_phase_moon_waxing_cresent_3,
		R.string.moon_phase_moon_waxing_cresent_4,
		R.string.moon_phase_moon_waxing_cresent_5,
		R.string.moon_phase_moon_waxing_cresent_6,
		R.string.moon_phase_moon_first_quarter,
		R.string.moon_phase_moon_waxing_gibbous_1,
		R.string.moon_phase_moon_waxing_gibbous_2,
		R.string.moon_phase_moon_waxing_gibbous_3,
		R.string.moon_phase_moon_waxing_gibbous_4,
		R.string.moon_phase_moon_waxing_gibbous_5,
		R.string.moon_phase_moon_waxing_gibbous_6,
		R.string.moon_phase_moon_full,
		R.string.moon_phase_moon_waning_gibbous_1,
		R.string.moon_phase_moon_waning_gibbous_2,
		R.string.moon_phase_moon_waning_gibbous_3,
		R.string.moon_phase_moon_waning_gibbous_4,
		R.string.moon_phase_moon_waning_gibbous_5,
		R.string.moon_phase_moon_waning_gibbous_6,
		R.string.moon_phase_moon_3rd_quarter,
		R.string.moon_phase_moon_waning_crescent_1,
		R.string.moon_phase_moon_waning_crescent_2,
		R.string.moon_phase_moon_waning_crescent_3,
		R.string.moon_phase_moon_waning_crescent_4,
		R.string.moon_phase_moon_waning_crescent_5,
		R.string.moon_phase_moon_waning_crescent_6,
		R.string.moon_phase_moon_waning_crescent_7,
		R.string.moon_phase_moon_new,
		R.string.moon_phase_moon_new
	};

	/**
	 * Creates a new calendar, with the date corrected by the daysToCorrect.
	 * 
	 * @param calendar
	 *            The base calendar to use.
	 * @param daysToCorrect
	 *            The number of days to add/subtract.
	 */
	public static Calendar getCorrectedCalendar(Calendar calendar,
												int daysToCorrect) {
		// A zero correction returns the caller's own instance, so changing the result then changes
		// the argument; only a non-zero correction works on a clone.
		Calendar correctedCalendar = calendar;
		if (daysToCorrect != 0) {
			correctedCalendar = (Calendar) calendar.clone();

			// Adding to DAY_OF_YEAR rolls across month and year ends, so -1 on the first day of a
			// month gives the last day of the previous month.
			correctedCalendar.add(Calendar.DAY_OF_YEAR, daysToCorrect);
		}

		return correctedCalendar;
	}

	/**
	 * Retrieves the number of days to correct.
	 */
	public static int getDaysToCorrect(Context context) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// The correction is stored as text, defaulting to "0" when absent; non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		String daysToCorrectString = prefs.getString("days_correction", "0");
		return Integer.parseInt(daysToCorrectString);
	}

	/**
	 * Retrieves the user selected font size values.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static int getFontSize(Context context, String key,
								  String defValue) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Font sizes are stored as text; the caller's default must also be numeric text or parsing
		// throws.
		String fontSizeString = prefs.getString(key, defValue);
		return Integer.parseInt(fontSizeString);

	}

	public static int getPrayerTimeNotificationBeforeOrAfter(Context context,
															 int prayer) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// The key is built from the prayer name, so prayer 0 reads
		// "Fajr_prayertime_notification_before_after"; an index outside 0 to 5 gives an empty name
		// and a key starting with the underscore.
		String beforeprayerTimeNotificationString = prefs.getString(
			getPrayerString(prayer)
				+ "_prayertime_notification_before_after", "0");

		// values relative to sunrise carry a "Sunrise" suffix after the number
		if (beforeprayerTimeNotificationString != null) {
			if (beforeprayerTimeNotificationString
				.endsWith("Sunrise")) {
				// Strips the suffix so only the number remains: "-10Sunrise" becomes "-10" and the
				// method returns -10.
				beforeprayerTimeNotificationString = beforeprayerTimeNotificationString
					.substring(0, beforeprayerTimeNotificationString
						.indexOf("Sunrise"));
			}
		}
		// Plain values such as "15" parse directly; any other non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(beforeprayerTimeNotificationString);

	}
	
	public static String getPrayerTimeNotificationBeforeOrAfterString(Context context,
			 int prayer)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

			// Unlike getPrayerTimeNotificationBeforeOrAfter, this keeps any "Sunrise" suffix, so
			// callers can tell a sunrise-relative offset from a plain one.
			return prefs.getString(
				getPrayerString(prayer)
					+ "_prayertime_notification_before_after", "0");
	}

	public static boolean isTurnOffNotification(Context context) {
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		// A missing key counts as on, so this reports off only after notification_on_off has been
		// stored as false.
		return !preferences.getBoolean(
			"notification_on_off", true);
	}

	public static boolean isPrayerTimeNotificationTurnedOff(Context context) {

		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		// The default here is false, so prayer-time notifications count as off until the key is
		// stored true, which defaultPrayerTimeNotification does once.
		return !preferences.getBoolean(
			"prayertime_notification_on_off", false);

	}

	public static String getPrayerTimeNotificationAlarmSoundType(Context context, int prayer) {
		//alarm sound type other than default
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Per-prayer key such as "Asr_prayertime_notification_alarm_sound_type"; "Disable" is
		// returned when nothing is stored.
		return preferences.getString(
			getPrayerString(prayer) + "_prayertime_notification_alarm_sound_type", "Disable");
	}

	public static String getPrayerTimeNotificationAlarmSoundTypeCustom(Context context, int prayer) {
		//alarm sound type other than default
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Custom sound for the same prayer key; empty string when never set.
		return preferences.getString(
			getPrayerString(prayer) + "_prayertime_notification_alarm_sound_type_custom", "");
	}

	public static boolean isLocationInitialized(Context context) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		return prefs.getBoolean("loc_initialized", false);
	}

	public static boolean isWeatherDisplayOn(Context context) {
		
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// is_weather_settings_loaded is a one-time marker: empty means the weather defaults were
		// never written, so they are seeded once and later user changes are not overwritten.
		String isLoaded=prefs.getString("is_weather_settings_loaded", "");
		if("".equals(isLoaded))
		{
			storePreferenceValue(context, "is_weather_settings_loaded", "true");
			storePreferenceValue(context, "weather_on_off", true);
			storePreferenceValue(context, "weather_unit", "C");
			storePreferenceValue(context, "windspeed_unit", "kmph");
		}
		// A missing flag counts as on, the same value the seeding step writes.
		return prefs.getBoolean("weather_on_off", true);
	}
	
	public static void defaultPrayerTimeNotification(Context context)
	{
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context);
		// Same one-time marker pattern; after the first call nothing here runs again, so user
		// choices survive. Only the five prayers get sounds, with Fajr given its own type; Sunrise
		// gets none.
		String isLoaded = prefs.getString("is_prayer_time_notification_defaulted", "");
		if("".equals(isLoaded))
		{
			storePreferenceValue(context, "is_prayer_time_notification_defaulted", "true");
			storePreferenceValue(context, "prayertime_notification_on_off", true);
			storePreferenceValue(context, "Fajr"+"_prayertime_notification_alarm_sound_type", "MakkahFajrAdhanDua");
			storePreferenceValue(context, "Dhuhr"+"_prayertime_notification_alarm_sound_type", "MakkahAdhanDua");
			storePreferenceValue(context, "Asr"+"_prayertime_notification_alarm_sound_type", "MakkahAdhanDua");
			storePreferenceValue(context, "Maghrib"+"_prayertime_notification_alarm_sound_type", "MakkahAdhanDua");
			storePreferenceValue(context, "Isha"+"_prayertime_notification_alarm_sound_type", "MakkahAdhanDua");
			
		}
	}
	
	/**
	 * Return user selected dynamic options
	 * @param context
	 * @param key
	 */
	public static String getPreferenceValue(Context context,String key)
	{
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Any missing key reads as an empty string, never null.
		String value = prefs.getString(key, "");
		return value;
	}

	public static double getLatitude(Context context) {
		double latitude = 0;

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Coordinates are kept as the raw IEEE 754 bits of the double in a long because
		// SharedPreferences has no double type; setLatitude writes them with doubleToLongBits.
		long ieeeValue = prefs.getLong("loc_latitude", 0);

		// A missing key reads as 0, which yields 0.0, the same as a stored latitude of +0.0.
		if (ieeeValue != 0) {
			latitude = Double.longBitsToDouble(ieeeValue);
		}

		return latitude;
	}

	public static double getLongitude(Context context) {
		double longitude = 0;

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Same bit-pattern storage and 0.0 fallback as getLatitude.
		long ieeeValue = prefs.getLong("loc_longitude", 0);

		if (ieeeValue != 0) {
			longitude = Double.longBitsToDouble(ieeeValue);
		}

		return longitude;
	}

	public static String getLocation(Context context) {
		String location;

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Falls back to the localized unknown-location text when no short name has been stored.
		location = prefs.getString("loc_location",
			context.getString(R.string.location_unknown));

		return location;
	}

	/**
	 * returns the current location long as stored in preferences
	 * @param context
	 */
	public static String getLocationLong(Context context) {
		String location;

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Long form of the current location, written by setLocation and updateLocation; same
		// unknown-location fallback.
		location = prefs.getString("loc_location_long",
			context.getString(R.string.location_unknown));

		return location;
	}

	public static void setLocationInitialized(Context context,
											  boolean initialized) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("loc_initialized", initialized);
		editor.commit();
		// Besides the stored flag, the value is also passed to the object from
		// ApplicationAttributes.newInstance(), so both hold the same state after this call.
		ApplicationAttributes.newInstance().setLocationInitialized(initialized);

	}

	public static void setLatitude(Context context, double latitude) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so a getLatitude right after this call sees the new bits.
		editor.putLong("loc_latitude",
			Double.doubleToLongBits(latitude));
		editor.commit();

	}

	public static void setLongitude(Context context, double longitude) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		// Same raw-bits storage as setLatitude, committed synchronously.
		editor.putLong("loc_longitude",
			Double.doubleToLongBits(longitude));
		editor.commit();

	}
	
	/**
	 * Returns all recent locations
	 * @param context
	 */
	public static String[] getRecentLocationsLong(Context context) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Recent locations occupy numbered slots 1 to recent_loc_count, each with four keys:
		// loc_location{n}, loc_location_long{n}, loc_latitude{n} and loc_longitude{n}.
		int count = prefs.getInt("recent_loc_count", 0);
		// With no stored locations the method returns null rather than an empty array, so callers
		// must check.
		String[] recentLocationsLong = null;
		if (count != 0) {
			recentLocationsLong = new String[count];
			for (int i = 1; i <= count; i++) {
				// Slot i lands at array index i-1, which is the zero-based position updateLocation
				// takes.
				recentLocationsLong[i - 1] = prefs.getString(
					"loc_location_long" + i, "");
			}
		}
			return recentLocationsLong;
	}
	
	/**
	 * Changes current location name with recent location name,latitude,longitude
	 * @param context
	 * @param currentPos
	 * @param currentLocationLong
	 */
	public static boolean updateLocation(Context context, int currentPos,String currentLocationLong)
	{
			boolean locationChangeSucess = true;
			
			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
			// currentPos is zero-based: position 0 reads slot 1, as the +1 in these keys shows.
			String currentloc=prefs.getString("loc_location_long", "");
			String changeToLoc=prefs.getString("loc_location_long" +(currentPos+1), "");
			// No change is made, and false returned, when the given long name already equals the
			// current one or the chosen slot holds no long name.
			if(currentLocationLong.equals(currentloc)||"".equals(changeToLoc))
			{
				locationChangeSucess=false;
			}
			else
			{
				long changeTolatitude = prefs.getLong(
					"loc_latitude" + (currentPos+1), 0);
				long changeTolongitude = prefs.getLong(
					"loc_longitude" + (currentPos+1), 0);
				String changeTolocationfull = prefs.getString(
					"loc_location"+(currentPos+1), "");
			
				// All four current-location keys are written in one commit; the long name comes
				// from the argument, while the short name and coordinates are copied from the slot
				// as raw bits without conversion.
				prefs.edit().putString(
					"loc_location_long", currentLocationLong).putString(
						"loc_location", changeTolocationfull).putLong(
							"loc_latitude", changeTolatitude).putLong(
								"loc_longitude", changeTolongitude)
					.commit();
			}
		
		return locationChangeSucess;
	}

	/**
	 * Adds the location to the recent locations unless it is already stored.
	 * When the list is full, the oldest location is dropped and the new one
	 * is stored last.
	 */
	public static void storeRecentLocations(Context context,
											String locationfull, String location, double latitude,
											double longitude) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// count is the number of filled slots, at most MAX_RECENT_LOCATIONS.
		int count = prefs.getInt("recent_loc_count", 0);
		if (count == 0) {
			// The first location goes into slot 1 and the count becomes 1.
			editor.putString("loc_location" + 1, locationfull);
			editor.putString("loc_location_long" + 1, location);
			editor.putLong("loc_latitude" + 1,
				Double.doubleToLongBits(latitude));
			editor.putLong("loc_longitude" + 1,
				Double.doubleToLongBits(longitude));
			editor.putInt("recent_loc_count", 1);
		} else {
			// The duplicate check compares only long names, so a known name with different
			// coordinates is not stored again.
			boolean isLocationExists = isLocationExists(count, location, prefs);
			if (!isLocationExists) {
				if (count == MAX_RECENT_LOCATIONS) {
					// With all five slots full, slots 2 to 5 shift down to 1 to 4, the oldest
					// entry is lost, and the new one is written into slot 5; the count stays 5.
					swapRecentLocationslastInFirstOut(editor, prefs,
						MAX_RECENT_LOCATIONS);
					editor.putString("loc_location" + count,
						locationfull);
					editor.putString(
						"loc_location_long" + count, location);
					editor.putLong("loc_latitude" + count,
						Double.doubleToLongBits(latitude));
					editor.putLong("loc_longitude" + count,
						Double.doubleToLongBits(longitude));
				} else {
					// Otherwise the new entry is appended in slot count+1 and the count is raised
					// by one.
					editor.putString("loc_location"
						+ (count + 1), locationfull);
					editor.putString("loc_location_long"
						+ (count + 1), location);
					editor.putLong("loc_latitude"
						+ (count + 1), Double.doubleToLongBits(latitude));
					editor.putLong("loc_longitude"
						+ (count + 1), Double.doubleToLongBits(longitude));
					editor.putInt("recent_loc_count",
						(count + 1));
				}
			}
		}
		// One commit saves the shift, the new slot and the count together.
		editor.commit();
	}
	
	private static boolean isLocationExists(int count,String longLocation,SharedPreferences prefs)
	{
		boolean isLocationExists=false;
		// Scans every slot without stopping early; the result is true if any slot's long name
		// equals the argument.
		for (int i = 1; i <= count; i++) {
			String recentLoc=prefs.getString( "loc_location_long"+i,"");
			if(longLocation.equals(recentLoc))
			{
				isLocationExists=true;
			}
		}
		return isLocationExists;
	}

	/**
	 * Drops the oldest recent location and moves the remaining ones one
	 * position up, freeing the last position for a new location.
	 * @param editor
	 * @param prefs
	 * @param count
	 */
	private static void swapRecentLocationslastInFirstOut(
		SharedPreferences.Editor editor, SharedPreferences prefs, int count) {

		// The arrays hold the count-1 entries that survive, those from slots 2 to count.
		String[] locationfull = new String[count - 1];
		String[] location = new String[count - 1];
		long[] latitude = new long[count - 1];
		long[] longitude = new long[count - 1];

		// These removals are only queued; since pending edits are keyed by name, the puts for slot
		// 1 below replace them.
		editor.remove("loc_location" + 1);
		editor.remove("loc_location_long" + 1);
		editor.remove("loc_latitude" + 1);
		editor.remove("loc_longitude" + 1);

		int counter = 0;
		// Reads use prefs, the committed values, not the editor, so every old slot is read before
		// any shifted value is saved. With count 5, slots 2 to 5 fill array positions 0 to 3.
		for (int i = 2; i <= count; i++) {
			locationfull[counter] = prefs.getString(
				"loc_location" + i, "");
			location[counter] = prefs.getString(
				"loc_location_long" + i, "");
			latitude[counter] = prefs.getLong("loc_latitude"
				+ i, 0);
			longitude[counter] = prefs.getLong("loc_longitude"
				+ i, 0);
			counter++;
		}
		counter = 1;
		// Writes positions 0 to 3 back to slots 1 to 4, leaving the last slot for the caller to
		// fill.
		for (int i = 0; i < locationfull.length; i++) {
			editor.putString("loc_location" + counter,
				locationfull[i]);
			editor.putString("loc_location_long" + counter,
				location[i]);
			editor.putLong("loc_latitude" + counter, latitude[i]);
			editor.putLong("loc_longitude" + counter,
				longitude[i]);
			counter++;
		}
	}

	public static void setLocation(Context context, String location,
								   String locationfull) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The second argument goes to the short key and the third to the long key; coordinates are
		// not touched here.
		editor.putString("loc_location", location);
		editor.putString("loc_location_long", locationfull);
		editor.commit();
	}

	public static void setCalculationMethodFromPreference(Context context,
														PrayTime prayTime) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Maps the stored method name onto a PrayTime method; "Egypt" is used when nothing is
		// stored.
		String methodName = prefs.getString("cal_method", "Egypt");

		if ("Egypt".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getEgypt());
		} else if ("Karachi".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getKarachi());
		} else if ("ISNA".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getISNA());
		} else if ("MWL".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getMWL());
		} else if ("Makkah".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getMakkah());
		} else if ("Jafari".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getJafari());
		} else if ("Tehran".equals(methodName)) {
			prayTime.setCalcMethod(prayTime.getTehran());
		} else if ("MUIS".equals(methodName)) {
			// "MUIS" selects the same Egypt parameters; any unrecognised name leaves the
			// PrayTime's method as it was.
			prayTime.setCalcMethod(prayTime.getEgypt());
		}

	}

	public static String getCalculationMethod(Context context) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Same "Egypt" default as setCalculationMethodFromPreference, so both agree when nothing
		// is stored.
		String methodName = prefs.getString("cal_method", "Egypt");
		return methodName;
	}

	public static void defaultCalculationMethod(Context context,
												String addressLocality, String countryCode) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// Here "None" acts as a marker meaning no method was ever stored; defaults apply only in
		// that case, so a user's choice is never overwritten.
		String methodName = prefs.getString("cal_method", "None");

		if ("None".equals(methodName)) {
			String defaultMethodName = null;
			// The country code decides when present; the locality text is checked only when the
			// code is null. The ifs are independent, so a later match would override an earlier
			// one.
			if (countryCode != null) {

				if (MainFragment.COUNTRY_CODE_SINGAPORE.equals(countryCode)) {
					defaultMethodName = "MUIS";
				}
				if (MainFragment.COUNTRY_CODE_SAUDI.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_UAE.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_BAHRAIN.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_KUWAIT.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_OMAN.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_QATAR.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_YEMEN.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_JORDAN.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_TURKEY.equals(countryCode)) {
					defaultMethodName = "Makkah";
				}
				if (MainFragment.COUNTRY_CODE_PAKISTAN.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_INDIA.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_BANGLADESH.equals(countryCode)) {
					defaultMethodName = "Karachi";
				}
				if (MainFragment.COUNTRY_CODE_US.equals(countryCode)
					|| MainFragment.COUNTRY_CODE_CANADA.equals(countryCode)) {
					defaultMethodName = "ISNA";
				}
				if (MainFragment.COUNTRY_CODE_IRAN.equals(countryCode)) {
					defaultMethodName = "Tehran";
				}
			} else if (addressLocality.endsWith(MainFragment.SINGAPORE)) {
				// Without a country code, a locality ending in the Singapore name still selects
				// MUIS.
				defaultMethodName = "MUIS";
			}

			// Unlisted countries leave cal_method unset, so reads keep the "Egypt" default and
			// this method tries again on its next call.
			if (defaultMethodName != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("cal_method",
					defaultMethodName);
				editor.commit();
			}
		}
	}

	public static void setAsrJuristicFromPreference(Context context,
												  PrayTime prayTime) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// "Shafii" is the default; any other unrecognised value leaves the PrayTime's juristic
		// setting unchanged.
		String asrJuristicName = prefs.getString("asr_method", "Shafii");

		if ("Shafii".equals(asrJuristicName)) {
			prayTime.setAsrJuristic(prayTime.getShafii());
		} else if ("Hanafi".equals(asrJuristicName)) {
			prayTime.setAsrJuristic(prayTime.getHanafi());
		}
	}

	public static void setAdjustHighLatsFromPreference(Context context,
													 PrayTime prayTime) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// "None" when unset; unrecognised names leave the PrayTime's high-latitude setting
		// unchanged.
		String adjustMethodName = prefs.getString("high_latitude_adjust_method",
			"None");

		if ("None".equals(adjustMethodName)) {
			prayTime.setAdjustHighLats(prayTime.getNone());
		} else if ("MidNight".equals(adjustMethodName)) {
			prayTime.setAdjustHighLats(prayTime.getMidNight());
		} else if ("OneSeventh".equals(adjustMethodName)) {
			prayTime.setAdjustHighLats(prayTime.getOneSeventh());
		} else if ("AngleBased".equals(adjustMethodName)) {
			prayTime.setAdjustHighLats(prayTime.getAngleBased());
		}

	}

	public static void updateSummary(PreferenceActivity preferenceActivity,
									 SharedPreferences prefs, String key) {

		// The key must name a ListPreference that already has a summary, or the cast or toString
		// call fails.
		ListPreference listPreference = (ListPreference) preferenceActivity
			.findPreference(key);

		String summary = listPreference.getSummary().toString();

		// Keeps the text up to and including the first colon and appends the current entry:
		// "Method: Egypt" with entry "Karachi" becomes "Method: Karachi". A summary with no colon
		// is left alone.
		int index = summary.indexOf(":");
		if (index != -1) {
			listPreference.setSummary(summary.substring(0, index + 1)
				+ listPreference.getEntry());
		}
	}


	/**
	 * Writes a string under the key and commits synchronously; the seeding methods above depend on
	 * this to set their markers.
	 */
	public static void storePreferenceValue(Context context, String key, String value)
	{

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	/**
	 * Boolean counterpart of the string overload, also committed synchronously.
	 */
	public static void storePreferenceValue(Context context, String key, boolean value)
	{

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public static boolean isPrayerTimeSectionHidden(Context context) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// A missing key counts as shown.
		return prefs.getBoolean("prayer_time_off", false);
	}

	public static int getNextPrayerTimeDetails(
		ArrayList<String> prayTimesArrayList) {
		// Locale.US keeps the am/pm marker in English whatever the device locale, matching the
		// prayer strings parsed with the same format.
		SimpleDateFormat simpleDateFormat12Hr = new SimpleDateFormat(
			FORMAT_12hr, Locale.US);
		// Formatting now and parsing it back drops the date, leaving only the time of day so it
		// compares directly with the parsed prayer times.
		String timeAsString = simpleDateFormat12Hr.format(new Date());
		int nextPrayerTimePosition = 0;
		Date date = null;
		try {
			date = simpleDateFormat12Hr.parse(timeAsString);
		} catch (ParseException e1) {
		}
		// -1 is returned only when this reparse fails.
		if (date == null) {
			return -1;
		}

		Date[] dateArray = new Date[6];
		int i = 0;
		// Entries are parsed into positions in list order: 0 Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 4
		// Maghrib, 5 Isha. An unparsable entry stays null and its comparison below is skipped.
		for (String time : prayTimesArrayList) {
			try {
				dateArray[i++] = simpleDateFormat12Hr.parse(time);
			} catch (ParseException e) {
			}
		}

		// Returns the prayer whose period contains now. Example: Sunrise 06:30 AM, Asr 03:50 PM,
		// now 01:00 PM is not before Sunrise but is before Asr, so the result is 2. Any time
		// before Sunrise, including before Fajr, gives 0.
		if (dateArray[1] != null && date.before(dateArray[1])) {// sunrise
			// (1)
			nextPrayerTimePosition = 0;// fajr-(0)
		} else if (dateArray[3] != null && date.before(dateArray[3])) {// asr
			// (3)
			nextPrayerTimePosition = 2;// dhuhr-(2)
		} else if (dateArray[4] != null && date.before(dateArray[4])) {// maghrib
			// (4)
			nextPrayerTimePosition = 3;// asr-(3)
		} else if (dateArray[5] != null && date.before(dateArray[5])) {// isha
			// (5)
			nextPrayerTimePosition = 4;// maghrib-(4)
		} else {
			// After Isha, or when every comparison was skipped, the result is 5.
			nextPrayerTimePosition = 5;// isha(5)
		}
		return nextPrayerTimePosition;
	}

	public static PrayerTimeHolder getPrayerTimeHolder(
		ArrayList<String> prayTimesArrayList, String timeFormat) {
		// Any value other than "24hr", including null, uses the 12-hour pattern, which must match
		// how the strings in the list were formatted.
		String timeFormatPattern  ="24hr".equals(timeFormat)? FORMAT_24hr:FORMAT_12hr;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				timeFormatPattern, Locale.US);
		String timeAsString = simpleDateFormat.format(new Date());
		Date date = null;
		try {
			// Same format-and-reparse step as getNextPrayerTimeDetails; if it fails, the holder's
			// current time is null.
			date = simpleDateFormat.parse(timeAsString);
		} catch (ParseException e1) {
		}

		PrayerTimeHolder prayerTimeHolder = new PrayerTimeHolder();
		prayerTimeHolder.setNow(date);

		// List positions map onto holder fields in order from Fajr to Isha; an unparsable entry
		// leaves its field null.
		Date[] dateArray = new Date[6];
		int i = 0;
		for (String time : prayTimesArrayList) {
			try {
				dateArray[i++] = simpleDateFormat.parse(time);
			} catch (ParseException e) {
			}
		}

		prayerTimeHolder.setFajr(dateArray[0]);
		prayerTimeHolder.setSunrise(dateArray[1]);
		prayerTimeHolder.setDhur(dateArray[2]);
		prayerTimeHolder.setAsr(dateArray[3]);
		prayerTimeHolder.setMaghrib(dateArray[4]);
		prayerTimeHolder.setIsha(dateArray[5]);

		return prayerTimeHolder;
	}


	public static PrayerTimeHolder getPrayerTimeHolder(
		ArrayList<String> prayTimesArrayList) {
		// Convenience overload for lists in 12-hour format.
		return getPrayerTimeHolder(prayTimesArrayList, "12hr");
	}

	public static String getLocationStr(double latitude, double longitude,
										Context context) {
		// Two decimals with a dot separator, so latitude 1.3521 shows as "1.35" in any device
		// locale.
		String locStr = context.getString(R.string.latitude) + ": "
			+ String.format(Locale.US, "%.02f", latitude) + " "
			+ context.getString(R.string.longitude) + ": "
			+ String.format(Locale.US, "%.02f", longitude);
		return locStr;
	}

	public static String getAllAddressFields(Address address) {
		String addressLines = "";
		// getMaxAddressLineIndex returns -1 for an address without lines, so the loop is skipped;
		// each line is followed by the platform line separator.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			addressLines += address.getAddressLine(i)
				+ System.getProperty("line.separator");
		}
		// Each value is followed by its label; absent fields show up as the text "null" through
		// string concatenation.
		return address.getLocality() + ":Locality:"
			+ address.getAdminArea() + ":AdminArea:"
			+ address.getCountryName() + ":CountryName:"
			+ address.getCountryCode() + ":CountryCode:"
			+ address.getSubAdminArea() + ":SubAdminArea:"
			+ address.getSubLocality() + ":SubLocality:"
			+ address.getFeatureName() + ":FeatureName:"
			+ address.getPostalCode() + ":PostalCode:"
			+ address.getPremises() + ":Premises:"
			+ address.getThoroughfare() + ":throughFare:"
			+ address.getSubThoroughfare() + ":subThroughFare:" + addressLines
			+ ":addressLine";
	}

	public static List<Address> searchAddress(Context context, String locationName) {
		Geocoder coder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		// Asks the geocoder for at most three matches; an IOException is swallowed and null
		// returned, so callers must handle null as well as an empty list.
		try {
			// May throw an IOException
			addresses = coder.getFromLocationName(locationName, 3);
		} catch (IOException ex) {
		}
		return addresses;
	}

	public static String[] getAddressStrArray(List<Address> addresses) {
		// The result has the same length and order as the input list, which must not be null.
		String[] addressStr = new String[addresses.size()];
		int i = 0;
		for (Address address : addresses) {
			String locality = address.getLocality();
			String adminArea = address.getAdminArea();
			String country = address.getCountryName();
			StringBuilder builder = new StringBuilder();

			// A missing part is dropped together with its comma: locality null, admin area
			// "Selangor", country "Malaysia" gives "Selangor, Malaysia".
			builder.append(locality == null ? "" : locality + ", ").append(
				adminArea == null ? "" : adminArea + ", ").append(
				country == null ? "" : country);

			addressStr[i++] = builder.toString();
		}

		return addressStr;
	}

	public static String getLocationString(double latitude, double longitude,
										   String locality, String adminArea, String country,
										   Context context) {
		String mainText = null;
		// Preference order: locality with admin area, then either one alone, then country, then
		// formatted coordinates when all three are null.
		if (locality != null && adminArea != null) {
			mainText = locality + ", " + adminArea;
		} else if (locality == null && adminArea != null) {
			mainText = adminArea;
		} else if (locality != null && adminArea == null) {
			mainText = locality;
		} else if (locality == null && adminArea == null && country != null) {
			mainText = country;
		} else {
			mainText = getLocationStr(latitude, longitude, context);
		}
		return mainText;
	}

	public static String getLocationStringLong(double latitude,double longitude, String locality, String adminArea, String country,Context context)
	{
		String mainText=null;
		// Coordinates are used only when all three parts are null; otherwise missing parts become
		// empty and both separators stay, so only a country "Malaysia" gives ", , Malaysia".
		if(locality==null&&adminArea==null&&country==null)
		{
			mainText=getLocationStr(latitude, longitude, context);
		}
		else
		{
			mainText=(locality==null?"" : locality)+", "+(adminArea==null?"" : adminArea)+", "+(country==null?"":country);
		}
		
		return mainText;
	}
	
	public static ArrayList<String> getPrayerTimes(Context context,
												   SGPrayTime singaporePrayerTime, Calendar calendar,String timeFormat) {
		ArrayList<String> prayTimesArrayList = null;
		// Location and coordinates come from the last stored preferences, not from the caller, so
		// setLatitude, setLongitude and setLocation must run first.
		String location = getLocation(context);
		double latitude = getLatitude(context);
		double longitude = getLongitude(context);

		String calculationMethod = getCalculationMethod(context);
		// The Singapore table is used only when the stored method equals SINGAPORE_CALC_METHOD and
		// the stored short location ends with the Singapore name; a null result from it falls
		// through to computation.
		if (MainFragment.SINGAPORE_CALC_METHOD
			.equals(calculationMethod)
			&& location.endsWith(MainFragment.SINGAPORE)) {
			singaporePrayerTime.loadData(context.getAssets());
			prayTimesArrayList = singaporePrayerTime
				.getPrayerTimes(calendar);
		}

		// Fallback computation. The offset includes daylight saving at the calendar's instant:
		// +08:00 is 28,800,000 ms / 3,600,000 = 8.0 hours, and +05:30 gives 5.5.
		if (prayTimesArrayList == null) {
			// time zone offset in hours
			double timeOffset = TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) / 3600000.0;
			PrayTime prayTime = new PrayTime();
			// The computation always yields 12-hour text; any 24-hour conversion happens
			// afterwards and relies on that.
			prayTime.setTimeFormat(prayTime.getTime12());
			// Method, Asr juristic and high-latitude rule are read from preferences in turn; each
			// keeps PrayTime's own setting when the stored name is unrecognised.
			CalendarUtil.setCalculationMethodFromPreference(context, prayTime);
			CalendarUtil.setAsrJuristicFromPreference(context, prayTime);
			CalendarUtil.setAdjustHighLatsFromPreference(context, prayTime);

			int []tune={0, 0, 0, 0, 0, 0,0};
			prayTime.tune(tune);
			prayTimesArrayList = prayTime.getPrayerTimes(calendar,
						latitude, longitude, timeOffset);
		}

		// The 24-hour form rebuilds the same list object in place, converting each entry on its
		// own.
		if("24hr".equals(timeFormat) && prayTimesArrayList!=null)
		{
			String[] prayTimes=new String[7];
			prayTimesArrayList.toArray(prayTimes);
			prayTimesArrayList.clear();
			for (String timeStr : prayTimes) {
				prayTimesArrayList.add(getTimeIn24HrFormat(timeStr));
			}
		}
		
		return prayTimesArrayList;

	}

	public static String getTimeIn24HrFormat(String timeStr)
	{
		// Parses with the 12-hour pattern and reformats with the 24-hour one: "07:05 PM" becomes
		// "19:05".
		SimpleDateFormat sdf24Hr = new SimpleDateFormat(FORMAT_24hr,Locale.US);
		SimpleDateFormat sdf12Hr = new SimpleDateFormat(FORMAT_12hr,Locale.US);
		try {
			Date date12Format= sdf12Hr.parse(timeStr);
			return sdf24Hr.format(date12Format);
		} catch (Exception e) {
		}
		
		// Any failure returns the input unchanged, so text already in 24-hour form, like "13:05",
		// passes through because it has no am/pm marker.
		return timeStr;
	}
	
	public static ArrayList<String> getPrayerTimes(Context context,
												   SGPrayTime singaporePrayerTime, Calendar calendar) {
		// Convenience overload that keeps the 12-hour strings.
		return getPrayerTimes(context,singaporePrayerTime, calendar,"12hr");
	}

	public static void reScheduleNotification(Context context,PrayerTimeNotifyService prayerTimeNotifyService) {
		// A null service is ignored. Otherwise the existing notification is cancelled first, and a
		// new one is scheduled only while prayer-time notifications are on.
		if (prayerTimeNotifyService != null) {
			prayerTimeNotifyService.cancelNotification(context);
			if (!isPrayerTimeNotificationTurnedOff(context)) {
				prayerTimeNotifyService.scheduleNotification(context,
					SGPrayTime.newInstance(), -1);
			}
		}
	}

	/**
	 * Process-wide cache filled on first use; titles and descriptions are resolved with the first
	 * context's resources and kept while the field stays set. Each value is an Object[] of title,
	 * Hijri day, Hijri month and description.
	 */
	public static HashMap<String, Object> eventMap;

	public static HashMap<String, Object> getEventMap(Context context) {

		// Built only when empty, so later contexts do not change the cached text.
		if (eventMap == null) {
			eventMap = new HashMap<String, Object>();

			// Month numbers count from 1, so Muharram is 1, Ramadhan 9 and Dhul Hijja 12; the day
			// is within that month.
			Object[] newYearDay = {
				context.getString(R.string.event_new_year_day),
				new Integer(1), new Integer(1),
				context.getString(R.string.event_new_year_day_desc) };

			eventMap.put("Muharram", newYearDay);

			Object[] aashura = {
				context.getString(R.string.event_aashoraa_day),
				new Integer(10), new Integer(1),
				context.getString(R.string.event_aashoraa_day_desc) };

			eventMap.put("Aashoraa", aashura);
			Object[] milaan = {
				context.getString(R.string.event_prophet_birth_day),
				new Integer(12), new Integer(3),
				context.getString(R.string.event_prophet_birth_day_desc) };

			eventMap.put("PbirthDay", milaan);
			Object[] miraj = {
				context.getString(R.string.event_lailatul_meeraj),
				new Integer(27), new Integer(7),
				context.getString(R.string.event_lailatul_meeraj_desc) };

			eventMap.put("Meeraj", miraj);
			Object[] vasanth = {
				context.getString(R.string.event_nisfu_shaaban),
				new Integer(15), new Integer(8),
				context.getString(R.string.event_nisfu_shaaban_desc) };

			eventMap.put("Nisfushaaban", vasanth);
			Object[] ramzan = {
				context.getString(R.string.event_first_day_ramadhan),
				new Integer(1), new Integer(9),
				context.getString(R.string.event_first_day_ramadhan_desc) };

			eventMap.put("Ramadhan", ramzan);

			Object[] qadre = {
				context.getString(R.string.event_lailatul_qadr),
				new Integer(27), new Integer(9),
				context.getString(R.string.event_lailatul_qadr_desc) };

			eventMap.put("Lailathul", qadre);

			Object[] ramzanKadhi = {
				context.getString(R.string.event_eidul_fitr),
				new Integer(1), new Integer(10),
				context.getString(R.string.event_eidul_fitr_desc) };

			eventMap.put("Eidfitr", ramzanKadhi);
			Object[] arabic_hajj_day = {
				context.getString(R.string.event_hajj_day),
				new Integer(8), new Integer(12),
				context.getString(R.string.event_hajj_day_desc) };

			eventMap.put("HajjDay", arabic_hajj_day);

			Object[] arabic_arafa_day = {
				context.getString(R.string.event_arafa_day),
				new Integer(9), new Integer(12),
				context.getString(R.string.event_arafa_day_desc) };

			eventMap.put("Arafa", arabic_arafa_day);

			Object[] arabic_edul_adha = {
				context.getString(R.string.event_eidul_adha),
				new Integer(10), new Integer(12),
				context.getString(R.string.event_eidul_adha_desc) };

			eventMap.put("Eidadha", arabic_edul_adha);
		}
		return eventMap;

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void loadCalendars(Context context) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// One-time marker: the selected calendars are seeded only on the first call, so later user
		// selections are not overwritten.
		String isCalendarsLoaded = prefs.getString("is_calendars_loaded",
			"");
		if ("".equals(isCalendarsLoaded)) {
			List<com.cynevel.islamiccalendar.calendarcontract.Calendar> calendarList = getAllCalendars(context);
			String selectedCalendars = "";
			if (calendarList != null) {
				for (com.cynevel.islamiccalendar.calendarcontract.Calendar calendar : calendarList) {
					// IDs are joined with a trailing comma, so IDs 1 and 3 give "1,3,";
					// loadMonthlyEventInstances skips the empty pieces.
					selectedCalendars = selectedCalendars + calendar.getId()
						+ ",";
				}
			}

			// Even an empty list is stored and marked as loaded, so calendars added later are not
			// selected by this method.
			storePreferenceValue(context, "selected_calendars",
				selectedCalendars);
			storePreferenceValue(context, "is_calendars_loaded",
				"true");
		}

	}

	private static long getLocalToUTCTime(Calendar cal) {

		// Formats the instant as UTC wall-clock text, then reparses that text in the default zone,
		// shifting by the zone offset. At UTC+8, 12:00 UTC reparses as 12:00 local, 04:00 UTC,
		// eight hours earlier. Milliseconds are dropped, and 0 means failure.
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss",Locale.US);
		dateFormatLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = dateFormatLocal.format(cal.getTime());// UTC time

		dateFormatLocal.setTimeZone(TimeZone.getDefault());

		long utcParsed = 0;

		try {
			utcParsed = dateFormatLocal.parse(utcTime).getTime();
		} catch (ParseException e) {

		}

		return utcParsed;
	}

	private static long getUTCTimeToLocalTime(long utcEpoch) {
		// Same shift as getLocalToUTCTime: the result reads, in the local zone, the wall-clock
		// time the input had in UTC. 0 marks a failure, which populateEvents checks.
		SimpleDateFormat dateFormatLocal = null;
		long utcParsed = 0;

		try {
			dateFormatLocal = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
			dateFormatLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
			String utcTime = dateFormatLocal.format(utcEpoch);
			dateFormatLocal.setTimeZone(TimeZone.getDefault());
			utcParsed = dateFormatLocal.parse(utcTime).getTime();
		} catch (Exception e) {
		}
		return utcParsed;
	}

	private static String makePlaceholders(int len) {
		// Zero or fewer placeholders would make an invalid IN clause, so callers must check for a
		// non-empty list first.
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			// For len 3 the result is "?,?,?"; the capacity 3*2-1 = 5 is the exact length.
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static List<Event> loadMonthlyEventInstances(
		final Calendar calendar, Context context) {

		final List<Event> eventList = new ArrayList<Event>();

		// Working on a clone keeps the caller's calendar unmoved; the window runs from its instant
		// to the same instant one month later.
		Calendar calendarTemp = (Calendar) calendar.clone();
		long begin = calendarTemp.getTimeInMillis();

		calendarTemp.add(Calendar.MONTH, 1);
		long end = calendarTemp.getTimeInMillis();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String selectedCalendars = prefs.getString("selected_calendars", "");

		// No selected calendars means an empty list and no provider query.
		if (selectedCalendars == null || "".equals(selectedCalendars.trim())) {
			return eventList;
		}

		String[] calendarIds = selectedCalendars.split(",");
		final List<String> calendarIdList = new ArrayList<String>();

		for (String id : calendarIds) {
			// Skips blank pieces left by separators, such as a trailing comma.
			if (id != null && !"".equals(id.trim())) {
				calendarIdList.add(id);
			}
		}
		// Guards makePlaceholders against a zero count.
		if (calendarIdList.size() <= 0) {
			return eventList;
		}

		// One placeholder per ID, with the values passed separately as selectionArgs.
		String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("
			+ CalendarUtil.makePlaceholders(calendarIdList.size()) + ") ";

		String[] selectionArgs = new String[calendarIdList.size()];
		int i = 0;
		for (String id : calendarIdList) {
			selectionArgs[i++] = id;
		}

		// Columns are read by name in populateEvents, so this order is only for reference.
		final String[] INSTANCE_PROJECTION = new String[] {
			CalendarContract.Instances.EVENT_ID, // 0
			CalendarContract.Instances.CALENDAR_ID, // 1
			CalendarContract.Instances.TITLE, // 2
			CalendarContract.Instances.DESCRIPTION, // 3
			CalendarContract.Instances.EVENT_TIMEZONE,// 4
			CalendarContract.Instances.EVENT_COLOR, // 5
			CalendarContract.Instances.BEGIN, // 6
			CalendarContract.Instances.END, // 7
			CalendarContract.Instances.ALL_DAY, // 8
			CalendarContract.Instances.CALENDAR_COLOR, // 9
			CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, // 10
		};

		// The Instances URI takes the begin and end millis as appended path segments; the provider
		// expands recurring events into instances within that range.
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, end);

		// Sorted by start time ascending; a null cursor leaves the list empty.
		Cursor cursor = context.getContentResolver().query(builder.build(),
			INSTANCE_PROJECTION, selection, selectionArgs,
			CalendarContract.Instances.BEGIN + " ASC");

		if (cursor != null) {
			// populateEvents closes the cursor, so it must not be used after this call.
			populateEvents(eventList, cursor);
		}
		return eventList;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void populateEvents(final List<Event> eventList,
									   Cursor cursor) {
		// Each row becomes one Event, so a recurring event yields one Event per instance.
		while (cursor.moveToNext()) {

			Event event = new Event();
			event.setId(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.EVENT_ID)));
			event.setCalendarId(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)));
			event.setTitle(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.TITLE)));
			event.setDescription(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.DESCRIPTION)));
			event.setEventTimezone(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.EVENT_TIMEZONE)));
			event.setEventColor(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.EVENT_COLOR)));
			event.setDtstart(cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Instances.BEGIN)));
			event.setDtend(cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Instances.END)));
			// The provider stores ALL_DAY as 1 or 0; only 1 maps to true.
			event.setAllDay(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1);
			event.setCalendarColor(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR)));
			event.setAccessLevel(cursor
				.getInt(cursor
					.getColumnIndex(CalendarContract.Instances.CALENDAR_ACCESS_LEVEL)));

			// convert UTC event times to the local time zone
			if ("UTC".equals(event.getEventTimezone())) {
				// UTC events get start and end shifted so their local wall-clock time equals their
				// UTC one; the time zone ID is replaced only when a shift succeeds, and a 0 result
				// keeps the original value.
				long eventStart = getUTCTimeToLocalTime(event.getDtstart());
				if (eventStart != 0) {// no exception
					event.setDtstart(eventStart);
					event.setEventTimezone(TimeZone.getDefault().getID());
				}

				long eventEnd = getUTCTimeToLocalTime(event.getDtend());
				if (eventEnd != 0) {// no exception
					event.setDtend(eventEnd);
					event.setEventTimezone(TimeZone.getDefault().getID());
				}
			}

			eventList.add(event);

		}
		// Closed here after the last row, so callers hand over ownership of the cursor.
		cursor.close();
	}

	public static List<Event> getEvents(int day, int month,
										Calendar currentCalendar, List<Event> eventList, Context context) {
		// Islamic events come first, in the map's iteration order, which HashMap leaves
		// unspecified; provider events follow in list order.
		List<Event> eventList_ = new ArrayList<Event>();

		HashMap<String, Object> islamicEventMap = getEventMap(context);
		Object[] eventArray = null;

		Iterator<String> islamicEventItr = islamicEventMap.keySet().iterator();

		String event = null;

		while (islamicEventItr.hasNext()) {
			event = islamicEventItr.next();
			eventArray = (Object[]) islamicEventMap.get(event);
			// day and month are Hijri values matched against the cached table; matches become new
			// Events flagged as Islamic.
			if (((Integer) eventArray[1]).intValue() == day
				&& ((Integer) eventArray[2]).intValue() == month) {
				Event event_ = new Event();
				event_.setTitle((String) eventArray[0]);
				event_.setDescription((String) eventArray[3]);
				event_.setIslamicEvent(true);

				eventList_.add(event_);
			}
		}

		// Provider events match by Gregorian day, month and year of currentCalendar, read in the
		// default time zone; events without a start are skipped and matches are added as the same
		// objects, not copies.
		if (eventList != null && eventList.size() > 0) {
			for (Iterator<Event> iterator = eventList.iterator(); iterator
				.hasNext();) {
				Event event_ = iterator.next();
				Long eventTime = event_.getDtstart();

				if (eventTime != null) {
					Calendar eventCalendar = Calendar.getInstance();
					eventCalendar.setTimeInMillis(eventTime);

					if (eventCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar
						.get(Calendar.DAY_OF_MONTH)
						&& eventCalendar.get(Calendar.MONTH) == currentCalendar
						.get(Calendar.MONTH)
						&& eventCalendar.get(Calendar.YEAR) == currentCalendar
						.get(Calendar.YEAR)) {
						eventList_.add(event_);
					}
				}
			}

		}
		return eventList_;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static List<com.cynevel.islamiccalendar.calendarcontract.Calendar> getAllCalendars(Context context) {
		List<com.cynevel.islamiccalendar.calendarcontract.Calendar> calendarList = new ArrayList<com.cynevel.islamiccalendar.calendarcontract.Calendar>();
		// Below Ice Cream Sandwich the list stays empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			String[] INSTANCE_PROJECTION = new String[] {
				CalendarContract.Calendars._ID, // 0
				CalendarContract.Calendars.VISIBLE, // 1
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,// 2
				CalendarContract.Calendars.NAME,// 3
				CalendarContract.Calendars.CALENDAR_COLOR,// 4
				CalendarContract.Calendars.ACCOUNT_NAME,// 5
				CalendarContract.Calendars.ACCOUNT_TYPE,// 6
				CalendarContract.Calendars.CALENDAR_TIME_ZONE,// 7
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,// 8

			};

			Cursor cursor = context.getContentResolver().query(
				CalendarContract.Calendars.CONTENT_URI, INSTANCE_PROJECTION,
				null, null, null);

			// A null cursor also yields an empty list; otherwise every row becomes a Calendar and
			// the cursor is closed afterwards.
			if (cursor != null) {

				while (cursor.moveToNext()) {

					com.cynevel.islamiccalendar.calendarcontract.Calendar calendar = new com.cynevel.islamiccalendar.calendarcontract.Calendar();

					calendar.setId(cursor.getString(cursor
						.getColumnIndex(CalendarContract.Calendars._ID)));
					calendar.setCalendarDisplayName(cursor.getString(cursor
						.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
					calendar.setName(cursor.getString(cursor
						.getColumnIndex(CalendarContract.Calendars.NAME)));
					calendar.setVisible(cursor.getInt(cursor
						.getColumnIndex(CalendarContract.Calendars.VISIBLE)));

					calendar.setCalendarColor(cursor
						.getInt(cursor
							.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)));

					calendar.setAccountName(cursor.getString(cursor
						.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)));

					calendar.setAccountType(cursor.getString(cursor
						.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)));
					calendar.setCalendarTimezone(cursor
						.getString(cursor
							.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE)));

					calendar.setAccessLevel(cursor
						.getInt(cursor
							.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)));

					calendarList.add(calendar);

				}
				cursor.close();
			}

		}

		return calendarList;
	}

	/**
	 * Returns the matching map key, such as "Ramadhan", not the localized title; null when nothing
	 * matches. Each day and month pair in the table is distinct, so at most one entry matches.
	 */
	public static String getEvent(int day, int month, Context context) {

		HashMap<String, Object> islamicEventMap = getEventMap(context);
		Object[] eventArray = null;

		Iterator<String> islamicEventItr = islamicEventMap.keySet().iterator();

		String event = null;
		String event_ = null;

		while (islamicEventItr.hasNext()) {
			event = islamicEventItr.next();
			eventArray = (Object[]) islamicEventMap.get(event);
			if (((Integer) eventArray[1]).intValue() == day
				&& ((Integer) eventArray[2]).intValue() == month) {
				event_ = event;
			}
		}

		return event_;
	}

	/**
	 * Unrecognised names are returned unchanged, so unlocalized text passes through.
	 */
	public static String getLocalizedWaqtName(String prayTimeName,
											  Context context) {
		// prayers name
		if ("Fajr".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Fajr);
		} else if ("Sunrise".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Sunrise);
		} else if ("Dhuhr".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Dhuhr);
		} else if ("Asr".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Asr);
		} else if ("Maghrib".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Maghrib);
		} else if ("Isha".equals(prayTimeName)) {
			prayTimeName = context.getString(R.string.Isha);
		}

		return prayTimeName;
	}

	/**
	 * Matches the WEEKDAYS spellings; anything else is returned unchanged.
	 */
	public static String getLocalizedDayName(String dayStr, Context context) {

		if ("Sun".equals(dayStr)) {
			dayStr = context.getString(R.string.Sun);
		} else if ("Mon".equals(dayStr)) {
			dayStr = context.getString(R.string.Mon);
		} else if ("Tue".equals(dayStr)) {
			dayStr = context.getString(R.string.Tue);
		} else if ("Wed".equals(dayStr)) {
			dayStr = context.getString(R.string.Wed);
		} else if ("Thu".equals(dayStr)) {
			dayStr = context.getString(R.string.Thu);
		} else if ("Fri".equals(dayStr)) {
			dayStr = context.getString(R.string.Fri);
		} else if ("Sat".equals(dayStr)) {
			dayStr = context.getString(R.string.Sat);
		}
		return dayStr;
	}

	/**
	 * Matches the MONTHS spellings; anything else is returned unchanged.
	 */
	public static String getLocalizedGregorianMonthName(String monthStr,
														Context context) {

		if ("January".equals(monthStr)) {
			monthStr = context.getString(R.string.January);
		} else if ("February".equals(monthStr)) {
			monthStr = context.getString(R.string.February);
		} else if ("March".equals(monthStr)) {
			monthStr = context.getString(R.string.March);
		} else if ("April".equals(monthStr)) {
			monthStr = context.getString(R.string.April);
		} else if ("May".equals(monthStr)) {
			monthStr = context.getString(R.string.May);
		} else if ("June".equals(monthStr)) {
			monthStr = context.getString(R.string.June);
		} else if ("July".equals(monthStr)) {
			monthStr = context.getString(R.string.July);
		} else if ("August".equals(monthStr)) {
			monthStr = context.getString(R.string.August);
		} else if ("September".equals(monthStr)) {
			monthStr = context.getString(R.string.September);
		} else if ("October".equals(monthStr)) {
			monthStr = context.getString(R.string.October);
		} else if ("November".equals(monthStr)) {
			monthStr = context.getString(R.string.November);
		} else if ("December".equals(monthStr)) {
			monthStr = context.getString(R.string.December);
		}

		return monthStr;
	}

	/**
	 * Exact English spellings only, including spaces such as "Rabiul Awwal"; anything else is
	 * returned unchanged.
	 */
	public static String getLocalizedHijriMonthName(String arabicMonthStr,
													Context context) {

		if ("Muharram".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Muharram);
		} else if ("Safar".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Safar);
		} else if ("Rabiul Awwal".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Rabiul_Awwal);
		} else if ("Rabiul Akhir".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Rabiul_Akhir);
		} else if ("Jumadal Ula".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Jumadal_Ula);
		} else if ("Jumadal Akhira".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Jumadal_Akhira);
		} else if ("Rajab".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Rajab);
		} else if ("Shaaban".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Shaaban);
		} else if ("Ramadhan".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Ramadhan);
		} else if ("Shawwal".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Shawwal);
		} else if ("Dhul Qaada".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Dhul_Qaada);
		} else if ("Dhul Hijja".equals(arabicMonthStr)) {
			arabicMonthStr = context.getString(R.string.Dhul_Hijja);
		}

		return arabicMonthStr;
	}

	public static String getLocalizedTime(String time, Context context) {
		// Only lowercase markers are matched, and "am" is checked first; replace swaps every
		// occurrence of the matched marker and leaves the rest of the text as it is.
		if (time.contains("am")) {
			time = time.replace("am", context.getString(R.string.am));
		} else if (time.contains("pm")) {
			time = time.replace("pm", context.getString(R.string.pm));
		}
		return time;
	}

	/**
	 * Converts compass direction to corresponding text resource id
	 * 
	 * @param degrees
	 */
	public static int degToDirectionTextResId(double degrees) {
		// Sixteen sectors of 22.5 degrees; the +0.5 centres each sector on its point. 350 gives
		// 15.56 + 0.5 = 16.06, floor 16, 16 % 16 = 0, north; 100 gives 4.94, floor 4, east.
		double range = degrees / 22.5 + 0.5;
		double floor = Math.floor(range);

		int index = (int) (floor % 16);
		return DIRECTION_TEXT_RES_IDS[index];
	}

	/**
	 * Index order matches the prayer list positions and builds per-prayer preference keys; values
	 * outside 0 to 5 give an empty string.
	 */
	private static String getPrayerString(int index) {
		String prayer = "";
		if (index == 0) {
			prayer = "Fajr";
		} else if (index == 1) {
			prayer = "Sunrise";
		} else if (index == 2) {
			prayer = "Dhuhr";
		} else if (index == 3) {
			prayer = "Asr";
		} else if (index == 4) {
			prayer = "Maghrib";
		} else if (index == 5) {
			prayer = "Isha";
		}
		return prayer;
	}

	/**
	 * Number of recent-location slots; storeRecentLocations shifts out the oldest entry once all
	 * are filled.
	 */
	private static final int MAX_RECENT_LOCATIONS = 5;

}
