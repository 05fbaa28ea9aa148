// Stand-in for the game's common library: the clearing price of a timeslot's market.
package org.brirolor.common;

public class Orderbook {

	private final int timeslotIndex;
	private final double clearingPrice;

	public Orderbook(int timeslotIndex, double clearingPrice) {
		this.timeslotIndex = timeslotIndex;
		this.clearingPrice = clearingPrice;
	}
}
