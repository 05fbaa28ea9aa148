package org.brirolor.mertacor.services;

import org.springframework.stereotype.Service;

/**
 * Predicts the broker's load from the last timeslot's consumption and production by exponential
 * smoothing, one state for each series.
 */
@Service
public class EnergyPredictionService {

	/**
	 * Weight of the newest value. For example, previous -100 and value -200 give 0.3 * -200 + 0.7
	 * * -100 = -130.
	 */
	static final double SMOOTHING_FACTOR = 0.3;

	/**
	 * Null until the first value of its series.
	 */
	private Double consumption;
	private Double production;

	public double predictLoad(double currentConsumption) {
		// Each call moves the state, so two calls for one timeslot count it twice.
		consumption = smooth(consumption, currentConsumption);
		return consumption;
	}

	public double predictProducerLoad(double currentProduction) {
		production = smooth(production, currentProduction);
		return production;
	}

	// The first value of a series is its own prediction.
	private static double smooth(Double previous, double value) {
		if (previous == null)
			return value;
		return SMOOTHING_FACTOR * value + (1 - SMOOTHING_FACTOR) * previous;
	}
}
