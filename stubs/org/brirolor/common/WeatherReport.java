// Stand-in for the game's common library: the weather observed in a timeslot.
package org.brirolor.common;

public class WeatherReport {

	private final int timeslotIndex;
	private final double temperature;

	public WeatherReport(int timeslotIndex, double temperature) {
		this.timeslotIndex = timeslotIndex;
		this.temperature = temperature;
	}

	public int getTimeslotIndex() {
		return timeslotIndex;
	}

	public double getTemperature() {
		return temperature;
	}
}
