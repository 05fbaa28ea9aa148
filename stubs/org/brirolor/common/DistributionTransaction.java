// Stand-in for the game's common library: the energy of a broker's customers in a timeslot and
// the fee for carrying it.
package org.brirolor.common;

public class DistributionTransaction {

	private final Broker broker;
	private final int postedTimeslotIndex;
	private final double kWh;
	private final double charge;

	public DistributionTransaction(Broker broker, int postedTimeslotIndex, double kWh, double charge) {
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

	@Override
	public String toString() {
		return "DistributionTransaction " + broker + " timeslot " + postedTimeslotIndex + " " + kWh + " kWh, charge "
				+ charge;
	}
}
