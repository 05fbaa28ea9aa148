// Stand-in for the game's common library: a trade that the wholesale market cleared for a
// timeslot.
package org.brirolor.common;

public class ClearedTrade {

	private final Timeslot timeslot;
	private final double executionMWh;
	private final double executionPrice;

	public ClearedTrade(int timeslotIndex, double executionMWh, double executionPrice) {
		this.timeslot = new Timeslot(timeslotIndex);
		this.executionMWh = executionMWh;
		this.executionPrice = executionPrice;
	}

	public Timeslot getTimeslot() {
		return timeslot;
	}

	public double getExecutionMWh() {
		return executionMWh;
	}

	public double getExecutionPrice() {
		return executionPrice;
	}
}
