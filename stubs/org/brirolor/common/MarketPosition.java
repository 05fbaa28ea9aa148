// Stand-in for the game's common library: the MWh a broker holds for a timeslot.
package org.brirolor.common;

public class MarketPosition {

	private final Broker broker;
	private final int timeslotIndex;
	private final double mWh;

	public MarketPosition(Broker broker, int timeslotIndex, double mWh) {
		this.broker = broker;
		this.timeslotIndex = timeslotIndex;
		this.mWh = mWh;
	}

	public int getTimeslotIndex() {
		return timeslotIndex;
	}

	public double getMWh() {
		return mWh;
	}
}
