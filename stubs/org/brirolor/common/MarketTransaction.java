// Stand-in for the game's common library: the part of a broker's order that the market executed.
package org.brirolor.common;

public class MarketTransaction {

	private final Broker broker;
	private final Timeslot timeslot;
	private final double mWh;
	private final double price;

	public MarketTransaction(Broker broker, int timeslotIndex, double mWh, double price) {
		this.broker = broker;
		this.timeslot = new Timeslot(timeslotIndex);
		this.mWh = mWh;
		this.price = price;
	}

	public Timeslot getTimeslot() {
		return timeslot;
	}

	public double getMWh() {
		return mWh;
	}

	public double getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "MarketTransaction " + broker + " " + timeslot + " " + mWh + " MWh at " + price;
	}
}
