package com.cynevel.islamiccalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Computes the day's prayer times from the sun's position: Fajr, Sunrise, Dhuhr, Asr, Sunset,
 * Maghrib and Isha, in that order.
 */
public class PrayTime {

	private static final int TIME_24 = 0;
	private static final int TIME_12 = 1;

	private static final int JAFARI = 0, KARACHI = 1, ISNA = 2, MWL = 3, MAKKAH = 4, EGYPT = 5, TEHRAN = 6;
	private static final int SHAFII = 0, HANAFI = 1;
	private static final int NONE = 0, MID_NIGHT = 1, ONE_SEVENTH = 2, ANGLE_BASED = 3;

	/**
	 * Per method: Fajr angle, Maghrib (1 = minutes after sunset, 0 = sun angle) and its value,
	 * Isha (1 = minutes after Maghrib, 0 = sun angle) and its value.
	 */
	private static final double[][] METHOD_PARAMS = {
		{ 16, 0, 4, 0, 14 }, // Jafari
		{ 18, 1, 0, 0, 18 }, // Karachi
		{ 15, 1, 0, 0, 15 }, // ISNA
		{ 18, 1, 0, 0, 17 }, // MWL
		{ 18.5, 1, 0, 1, 90 }, // Makkah
		{ 19.5, 1, 0, 0, 17.5 }, // Egypt
		{ 17.7, 0, 4.5, 0, 14 }, // Tehran
	};

	/** Sun altitude at sunrise and sunset: refraction plus the sun's radius. */
	private static final double SUNRISE_ANGLE = 0.833;

	private int timeFormat = TIME_24;
	private int calcMethod = JAFARI;
	private int asrJuristic = SHAFII;
	private int adjustHighLats = MID_NIGHT;
	private int[] offsets = new int[7];

	private double latitude;
	private double longitude;
	private double timeZone;
	private double julianDate;

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public void setCalcMethod(int calcMethod) {
		this.calcMethod = calcMethod;
	}

	public void setAsrJuristic(int asrJuristic) {
		this.asrJuristic = asrJuristic;
	}

	public void setAdjustHighLats(int adjustHighLats) {
		this.adjustHighLats = adjustHighLats;
	}

	/**
	 * Minutes added to each of the seven times, in output order.
	 */
	public void tune(int[] offsetTimes) {
		System.arraycopy(offsetTimes, 0, offsets, 0, offsets.length);
	}

	public int getTime12() { return TIME_12; }
	public int getJafari() { return JAFARI; }
	public int getKarachi() { return KARACHI; }
	public int getISNA() { return ISNA; }
	public int getMWL() { return MWL; }
	public int getMakkah() { return MAKKAH; }
	public int getEgypt() { return EGYPT; }
	public int getTehran() { return TEHRAN; }
	public int getShafii() { return SHAFII; }
	public int getHanafi() { return HANAFI; }
	public int getNone() { return NONE; }
	public int getMidNight() { return MID_NIGHT; }
	public int getOneSeventh() { return ONE_SEVENTH; }
	public int getAngleBased() { return ANGLE_BASED; }

	/**
	 * The times of the calendar's day at the given place; timeZone is the offset from UTC in
	 * hours. A time the sun never reaches is "-----".
	 */
	public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude, double timeZone) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
		this.julianDate = julianDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH)) - longitude / (15 * 24);

		double[] times = computeTimes();
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < times.length; i++) {
			result.add(formatTime(times[i] + offsets[i] / 60.0));
		}
		return result;
	}

	private double[] computeTimes() {
		double[] params = METHOD_PARAMS[calcMethod];
		// a first guess of each time as a fraction of the day, refined by one pass
		double[] t = { 5, 6, 12, 13, 18, 18, 18 };
		for (int i = 0; i < t.length; i++) {
			t[i] /= 24;
		}
		double[] times = {
			sunAngleTime(params[0], t[0], true),
			sunAngleTime(SUNRISE_ANGLE, t[1], true),
			midDay(t[2]),
			asrTime(asrJuristic + 1, t[3]),
			sunAngleTime(SUNRISE_ANGLE, t[4], false),
			sunAngleTime(params[2], t[5], false),
			sunAngleTime(params[4], t[6], false) };

		for (int i = 0; i < times.length; i++) {
			times[i] += timeZone - longitude / 15;
		}
		if (params[1] == 1) {
			times[5] = times[4] + params[2] / 60;
		}
		if (params[3] == 1) {
			times[6] = times[5] + params[4] / 60;
		}
		if (adjustHighLats != NONE) {
			adjustHighLatTimes(times, params);
		}
		return times;
	}

	/**
	 * Where twilight never ends or lasts past a share of the night, Fajr, Maghrib and Isha are set
	 * that share of the night from sunrise or sunset.
	 */
	private void adjustHighLatTimes(double[] times, double[] params) {
		double night = fixHour(times[1] - times[4]);

		double fajrLimit = nightPortion(params[0]) * night;
		if (Double.isNaN(times[0]) || fixHour(times[1] - times[0]) > fajrLimit) {
			times[0] = times[1] - fajrLimit;
		}
		if (params[1] == 0) {
			double maghribLimit = nightPortion(params[2]) * night;
			if (Double.isNaN(times[5]) || fixHour(times[5] - times[4]) > maghribLimit) {
				times[5] = times[4] + maghribLimit;
			}
		}
		if (params[3] == 0) {
			double ishaLimit = nightPortion(params[4]) * night;
			if (Double.isNaN(times[6]) || fixHour(times[6] - times[4]) > ishaLimit) {
				times[6] = times[4] + ishaLimit;
			}
		}
	}

	private double nightPortion(double angle) {
		if (adjustHighLats == ANGLE_BASED) {
			return angle / 60;
		} else if (adjustHighLats == ONE_SEVENTH) {
			return 1.0 / 7;
		}
		return 0.5;
	}

	/** Local solar noon in hours UT at longitude 0, before the zone shift. */
	private double midDay(double dayFraction) {
		return fixHour(12 - sunPosition(julianDate + dayFraction)[1]);
	}

	/**
	 * The time the sun is the given angle below the horizon, before noon (morning) or after it.
	 */
	private double sunAngleTime(double angle, double dayFraction, boolean morning) {
		double declination = sunPosition(julianDate + dayFraction)[0];
		double noon = midDay(dayFraction);
		double cosH = (-dsin(angle) - dsin(declination) * dsin(latitude))
				/ (dcos(declination) * dcos(latitude));
		double hours = Math.toDegrees(Math.acos(cosH)) / 15;
		return noon + (morning ? -hours : hours);
	}

	/** Asr: an object's shadow is factor times its length plus its shadow at noon. */
	private double asrTime(int factor, double dayFraction) {
		double declination = sunPosition(julianDate + dayFraction)[0];
		double altitude = Math.toDegrees(Math.atan(1 / (factor + dtan(Math.abs(latitude - declination)))));
		return sunAngleTime(-altitude, dayFraction, false);
	}

	/**
	 * The sun's declination in degrees and the equation of time in hours, from the low-precision
	 * solar coordinates of the Astronomical Almanac.
	 */
	private static double[] sunPosition(double jd) {
		double d = jd - 2451545.0;
		double g = fixAngle(357.529 + 0.98560028 * d);
		double q = fixAngle(280.459 + 0.98564736 * d);
		double l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
		double e = 23.439 - 0.00000036 * d;
		double declination = Math.toDegrees(Math.asin(dsin(e) * dsin(l)));
		double rightAscension = fixHour(Math.toDegrees(Math.atan2(dcos(e) * dsin(l), dcos(l))) / 15);
		double equationOfTime = q / 15 - rightAscension;
		return new double[] { declination, equationOfTime };
	}

	private static double julianDate(int year, int month, int day) {
		if (month <= 2) {
			year -= 1;
			month += 12;
		}
		double a = Math.floor(year / 100.0);
		double b = 2 - a + Math.floor(a / 4);
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
	}

	private String formatTime(double time) {
		if (Double.isNaN(time)) {
			return "-----";
		}
		time = fixHour(time + 0.5 / 60);
		int hours = (int) Math.floor(time);
		int minutes = (int) Math.floor((time - hours) * 60);
		if (timeFormat == TIME_12) {
			return String.format(Locale.US, "%02d:%02d %s", (hours + 11) % 12 + 1, minutes, hours >= 12 ? "pm" : "am");
		}
		return String.format(Locale.US, "%02d:%02d", hours, minutes);
	}

	private static double fixAngle(double a) {
		a = a - 360 * Math.floor(a / 360);
		return a < 0 ? a + 360 : a;
	}

	private static double fixHour(double h) {
		h = h - 24 * Math.floor(h / 24);
		return h < 0 ? h + 24 : h;
	}

	private static double dsin(double d) {
		return Math.sin(Math.toRadians(d));
	}

	private static double dcos(double d) {
		return Math.cos(Math.toRadians(d));
	}

	private static double dtan(double d) {
		return Math.tan(Math.toRadians(d));
	}
}
