// Stand-in for the game's common library: the weather predicted forecastTime hours ahead.
package org.brirolor.common;

public class WeatherForecastPrediction {

	private final int forecastTime;
	private final double temperature;

	public WeatherForecastPrediction(int forecastTime, double temperature) {
		this.forecastTime = forecastTime;
		this.temperature = temperature;
	}

	public int getForecastTime() {
		return forecastTime;
	}

	public double getTemperature() {
		return temperature;
	}
}
