// Stand-in for the game's common library: a broker's bid (positive MWh) or ask (negative MWh) in
// the wholesale market for one timeslot.
package org.brirolor.common;

public class Order {

	private final Broker broker;
	private final Timeslot timeslot;
	private final double mWh;
	private final double limitPrice;

	public Order(Broker broker, int timeslotIndex, double mWh, double limitPrice) {
		this.broker = broker;
		this.timeslot = new Timeslot(timeslotIndex);
		this.mWh = mWh;
		this.limitPrice = limitPrice;
	}

	public Broker getBroker() {
		return broker;
	}

	public Timeslot getTimeslot() {
		return timeslot;
	}

	public double getMWh() {
		return mWh;
	}

	public double getLimitPrice() {
		return limitPrice;
	}

	@Override
	public String toString() {
		return "Order " + broker + " " + timeslot + " " + mWh + " MWh at " + limitPrice;
	}
}
