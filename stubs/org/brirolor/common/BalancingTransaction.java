// Stand-in for the game's common library: what a broker is charged for its imbalance in a
// timeslot.
package org.brirolor.common;

public class BalancingTransaction {

	private final Broker broker;
	private final int postedTimeslotIndex;
	private final double kWh;
	private final double charge;

	public BalancingTransaction(Broker broker, int postedTimeslotIndex, double kWh, double charge) {
		this.broker = broker;
		this.postedTimeslotIndex = postedTimeslotIndex;
		this.kWh = kWh;
		this.charge = charge;
	}

	public int getPostedTimeslotIndex() {
		return postedTimeslotIndex;
	}

	public double getKWh() {
		return kWh;
	}

	public double getCharge() {
		return charge;
	}
}
