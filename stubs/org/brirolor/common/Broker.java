// Stand-in for the game's common library: a broker and its market positions by timeslot.
package org.brirolor.common;

import java.util.HashMap;
import java.util.Map;

public class Broker {

	private final String username;
	private final Map<Integer, MarketPosition> marketPositions = new HashMap<>();

	public Broker(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void addMarketPosition(MarketPosition position, int timeslotIndex) {
		marketPositions.put(timeslotIndex, position);
	}

	public MarketPosition findMarketPositionByTimeslot(int timeslotIndex) {
		return marketPositions.get(timeslotIndex);
	}

	@Override
	public String toString() {
		return username;
	}
}
