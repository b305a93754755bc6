/*
 * Holds two Android string resource ids for one list row, the condition description and its icon
 * glyph; each is 0 until set.
 */
package com.cynevel.islamiccalendar.weather;

public class WeatherIconListItem {
	private int conditionName;
	private int conditionIcon;
	
	public int getConditionName() {
		return conditionName;
	}
	public void setConditionName(int conditionName) {
		this.conditionName = conditionName;
	}
	public int getConditionIcon() {
		return conditionIcon;
	}
	public void setConditionIcon(int conditionIcon) {
		this.conditionIcon = conditionIcon;
	}

}
