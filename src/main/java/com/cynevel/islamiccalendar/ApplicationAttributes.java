/*
 * Holds one process-wide flag that records whether location setup has run. newInstance creates a
 * single shared object on its first call, so every caller reads and writes the same flag.
 */
package com.cynevel.islamiccalendar;

public class ApplicationAttributes {

	private static ApplicationAttributes instance = null;

	private boolean locationInitialized = false;

	private ApplicationAttributes() {
		// Just to ensure that nobody creates objects of this class
	}

	public static ApplicationAttributes newInstance() {
		if (instance == null) {
			instance = new ApplicationAttributes();
		}
		return instance;
	}

	public void setLocationInitialized(boolean locationInitialized) {
		this.locationInitialized = locationInitialized;
	}

	public boolean isLocationInitialized() {
		return locationInitialized;
	}

}
