// Stand-in for the game's common library: the predictions issued in a timeslot.
package org.brirolor.common;

import java.util.List;

public class WeatherForecast {

	private final int timeslotIndex;
	private final List<WeatherForecastPrediction> predictions;

	public WeatherForecast(int timeslotIndex, List<WeatherForecastPrediction> predictions) {
		this.timeslotIndex = timeslotIndex;
		this.predictions = predictions;
	}

	public int getTimeslotIndex() {
		return timeslotIndex;
	}

	public List<WeatherForecastPrediction> getPredictions() {
		return predictions;
	}
}
