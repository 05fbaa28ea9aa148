// Stand-in for the game's common library: a tariff's price per kWh, at every hour or at the
// hours from its daily begin through its daily end.
package org.brirolor.common;

public class Rate {

	private double value;
	private int dailyBegin = -1;
	private int dailyEnd = -1;

	public Rate withValue(double value) {
		this.value = value;
		return this;
	}

	public Rate withDailyBegin(int hour) {
		this.dailyBegin = hour;
		return this;
	}

	public Rate withDailyEnd(int hour) {
		this.dailyEnd = hour;
		return this;
	}

	public double getValue() {
		return value;
	}

	/** A begin after the end runs over midnight. */
	public boolean appliesAt(int hour) {
		if (dailyBegin < 0 || dailyEnd < 0)
			return true;
		if (dailyBegin <= dailyEnd)
			return hour >= dailyBegin && hour <= dailyEnd;
		return hour >= dailyBegin || hour <= dailyEnd;
	}

	@Override
	public String toString() {
		return "Rate(" + value + (dailyBegin < 0 ? "" : ", " + dailyBegin + "-" + dailyEnd) + ")";
	}
}
