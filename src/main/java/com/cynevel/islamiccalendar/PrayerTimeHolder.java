/*
 * Holds one day's prayer times and a reference time `now`, and maps `now` onto a slot index: 0
 * Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 4 Maghrib, 5 Isha, 6 before Fajr. The index methods store their
 * result in the two index fields, and the name methods read those fields back, so an index method
 * must run before its matching name method. All times, including `now`, must be supplied through
 * the setters first.
 */
package com.cynevel.islamiccalendar;

import java.util.Date;

public class PrayerTimeHolder {

	public PrayerTimeHolder() {

	}

	Date fajr;
	Date dhur;
	Date maghrib;
	Date asr;
	Date isha;

	/**
	 * Written by getCurrentWaqtIndex and getWaqtIndexBeforeNow and read by getCurrentWaqt and
	 * getNextWaqt; it stays 0 until one of them runs.
	 */
	int currentWaqtDisplayIndex;
	/**
	 * Written only by getNextWaqtSchedulingTime and read by getNextNotificationWaqt.
	 */
	int nextWaqtNotificationIndex;

	Date now;
	Date sunrise;

	public Date getSunrise() {
		return sunrise;
	}

	public void setSunrise(Date sunrise) {
		this.sunrise = sunrise;
	}

	public Date getNow() {
		return now;
	}

	public void setNow(Date now) {
		this.now = now;
	}

	public Date getFajr() {
		return fajr;
	}

	public void setFajr(Date fajr) {
		this.fajr = fajr;
	}

	public Date getDhur() {
		return dhur;
	}

	public void setDhur(Date dhur) {
		this.dhur = dhur;
	}

	public Date getAsr() {
		return asr;
	}

	public void setAsr(Date asr) {
		this.asr = asr;
	}

	public Date getMaghrib() {
		return maghrib;
	}

	public void setMaghrib(Date maghrib) {
		this.maghrib = maghrib;
	}

	public Date getIsha() {
		return isha;
	}

	public void setIsha(Date isha) {
		this.isha = isha;
	}

	public int getCurrentWaqtDisplayIndex() {
		return currentWaqtDisplayIndex;
	}

	public void setCurrentWaqtDisplayIndex(int currentWaqtDisplayIndex) {
		this.currentWaqtDisplayIndex = currentWaqtDisplayIndex;
	}

	public int getNextWaqtNotificationIndex() {
		return nextWaqtNotificationIndex;
	}

	public void setNextWaqtNotificationIndex(int nextWaqtNotificationIndex) {
		this.nextWaqtNotificationIndex = nextWaqtNotificationIndex;
	}

	public int getCurrentWaqtIndex() {
		int index = -1;
		if (getNow() == null) {
			return index;
		}
		// The checks run in order and the first time still after `now` wins, while null times are
		// skipped; for example, now 13:00, sunrise 06:00 and Asr 15:30 give 2. If `now` is past
		// every time, the slot is 5.
		if (getSunrise() != null && getNow().before(getSunrise())) {
			index = 0;
			setCurrentWaqtDisplayIndex(0);
		} else if (getAsr() != null && getNow().before(getAsr())) {
			index = 2;
			setCurrentWaqtDisplayIndex(2);
		} else if (getMaghrib() != null && getNow().before(getMaghrib())) {
			index = 3;
			setCurrentWaqtDisplayIndex(3);
		} else if (getIsha() != null && getNow().before(getIsha())) {
			index = 4;
			setCurrentWaqtDisplayIndex(4);
		} else {
			index = 5;
			setCurrentWaqtDisplayIndex(5);
		}
		return index;
	}

	/**
	 * @param lastNotifiedIndex
	 * @param useSunriseTime
	 * @return Returns notification time in miliseconds for next waqt since now
	 */
	public long getNextWaqtSchedulingTime(int lastNotifiedIndex, boolean useSunriseTime) {
		long time = -1;
		Date fajrTime = getFajr();
		if(useSunriseTime) {
			fajrTime = getSunrise();
		}
		if (getNow() == null) {
			return time;
		}
		// `lastNotifiedIndex` skips slots up to the one already notified, and -1 allows Fajr. For
		// example, now 12:00, Dhuhr 12:30 and lastNotifiedIndex 0 give 1,800,000 ms and slot 2.
		if (fajrTime != null && getNow().before(fajrTime) && lastNotifiedIndex < 0) {
			time = fajrTime.getTime() - getNow().getTime();
			setNextWaqtNotificationIndex(0);
		} else if (getDhur() != null && getNow().before(getDhur()) && lastNotifiedIndex < 2) {
			time = getDhur().getTime() - getNow().getTime();
			setNextWaqtNotificationIndex(2);
		} else if (getAsr() != null && getNow().before(getAsr()) && lastNotifiedIndex < 3) {
			time = getAsr().getTime() - getNow().getTime();
			setNextWaqtNotificationIndex(3);
		} else if (getMaghrib() != null && getNow().before(getMaghrib()) && lastNotifiedIndex < 4) {
			time = getMaghrib().getTime() - getNow().getTime();
			setNextWaqtNotificationIndex(4);
		} else if (getIsha() != null && getNow().before(getIsha()) && lastNotifiedIndex < 5) {
			time = getIsha().getTime() - getNow().getTime();
			setNextWaqtNotificationIndex(5);
		}else if (fajrTime != null) {
			// Adds 86,400,000 ms, so the delay targets the same Fajr or sunrise clock time on the
			// next day. If `fajrTime` is null, -1 is returned and the notification index is left
			// unchanged.
			time = (fajrTime.getTime() + 24*60*60*1000) - getNow().getTime();
			setNextWaqtNotificationIndex(0);
		}
		return time;
	}

	public String getNextNotificationWaqt() {
		String waqt="";
		// Any index not listed, such as the initial 0 before scheduling or 1, falls through to the
		// empty string.
		int index = getNextWaqtNotificationIndex();
		if(index == 0) {
			waqt="Fajr";
		}
		if(index == 2) {
			waqt="Dhuhr";
		}
		if(index == 3) {
			waqt="Asr";
		}
		if(index == 4) {
			waqt="Maghrib";
		}
		if(index == 5) {
			waqt="Isha";
		}

		return waqt;

	}

	public String getCurrentWaqt() {
		String waqt="";
		int index = getCurrentWaqtDisplayIndex();
		if(index == 0) {
			waqt="Fajr";
		}
		if(index == 2) {
			waqt="Dhuhr";
		}
		if(index == 3) {
			waqt="Asr";
		}
		if(index == 4) {
			waqt="Maghrib";
		}
		if(index == 5) {
			waqt="Isha";
		}
		// Slot 6 means `now` is before Fajr, which is shown as Isha.
		if(index == 6) {
			waqt="Isha";
		}
		return waqt;

	}

	public int getWaqtIndexBeforeNow() {
		int index = -1;
		if (getNow() == null) {
			return index;
		}
		// Unlike getCurrentWaqtIndex, the time before Fajr gets its own slot 6 instead of 0.
		if (getFajr() != null && getNow().before(getFajr())) {
			index = 6;
			setCurrentWaqtDisplayIndex(6);
		} else if (getSunrise() != null && getNow().before(getSunrise())) {
			index = 0;
			setCurrentWaqtDisplayIndex(0);
		} else if (getAsr() != null && getNow().before(getAsr())) {
			index = 2;
			setCurrentWaqtDisplayIndex(2);
		} else if (getMaghrib() != null && getNow().before(getMaghrib())) {
			index = 3;
			setCurrentWaqtDisplayIndex(3);
		} else if (getIsha() != null && getNow().before(getIsha())) {
			index = 4;
			setCurrentWaqtDisplayIndex(4);
		} else {
			index = 5;
			setCurrentWaqtDisplayIndex(5);
		}
		return index;
	}
	
	public String getNextWaqt() {
		String waqt="";
		int index = getCurrentWaqtDisplayIndex();
		// The stored index is incremented before the lookup, so it names the following slot; for
		// example, 0 gives Sunrise and both 5 and 6 give Fajr.
		if(++index == 0) {
			waqt="Fajr";
		}
		if(index == 1) {
			waqt="Sunrise";
		}
		if(index == 2) {
			waqt="Dhuhr";
		}
		if(index == 3) {
			waqt="Asr";
		}
		if(index == 4) {
			waqt="Maghrib";
		}
		if(index == 5) {
			waqt="Isha";
		}
		if(index == 6) {
			waqt="Fajr";
		}
		if(index == 7) {
			waqt="Fajr";
		}
		return waqt;

	}


}
