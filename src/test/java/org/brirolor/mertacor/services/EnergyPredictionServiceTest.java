/*
 * Checks that consumption and production are smoothed as separate series: each starts at its first
 * value, and after that each new value gets weight 0.3.
 */
package org.brirolor.mertacor.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnergyPredictionServiceTest {

	@Test
	public void smoothsEachSeriesOnItsOwn() {
		EnergyPredictionService prediction = new EnergyPredictionService();
		assertEquals(-100.0, prediction.predictLoad(-100.0), 1e-9);
		assertEquals(50.0, prediction.predictProducerLoad(50.0), 1e-9);
		// 0.3 * -200 + 0.7 * -100
		assertEquals(-130.0, prediction.predictLoad(-200.0), 1e-9);
		// 0.3 * 0 + 0.7 * 50
		assertEquals(35.0, prediction.predictProducerLoad(0.0), 1e-9);
	}
}
