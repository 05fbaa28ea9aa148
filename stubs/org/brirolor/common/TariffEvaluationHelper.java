// Stand-in for the game's common library: what a tariff costs for a profile of hourly usage.
package org.brirolor.common;

public class TariffEvaluationHelper {

	/**
	 * usage[i] is the kWh at hour i mod 24. Each hour is priced at the tariff's rate for it, and the
	 * periodic payment is added once for every whole day.
	 */
	public double estimateCost(Tariff tariff, double[] usage) {
		double cost = 0.0;
		for (int i = 0; i < usage.length; i++) {
			cost += usage[i] * tariff.getRateValue(i % 24);
		}
		return cost + tariff.getTariffSpec().getPeriodicPayment() * (usage.length / 24);
	}
}
