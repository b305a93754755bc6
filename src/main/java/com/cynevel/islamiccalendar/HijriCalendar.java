package com.cynevel.islamiccalendar;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;

/**
 * Converts Gregorian dates to the Umm al-Qura calendar, which java.time's HijrahDate implements.
 */
public class HijriCalendar {

	/**
	 * Indexed by Hijri month 1 to 12; index 0 is unused. The names are the ones
	 * CalendarUtil.getLocalizedHijriMonthName matches.
	 */
	public static final String[] MONTHS = { "", "Muharram", "Safar",
		"Rabiul Awwal", "Rabiul Akhir", "Jumadal Ula", "Jumadal Akhira",
		"Rajab", "Shaaban", "Ramadhan", "Shawwal", "Dhul Qaada", "Dhul Hijja" };

	/**
	 * Returns {0, Hijri day, Hijri month 1..12, Hijri year} for the calendar's day.
	 */
	public static int[] ummalQuraCalendar(Calendar calendar) {
		HijrahDate date = HijrahDate.from(LocalDate.of(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
		return new int[] { 0, date.get(ChronoField.DAY_OF_MONTH),
				date.get(ChronoField.MONTH_OF_YEAR), date.get(ChronoField.YEAR) };
	}
}
