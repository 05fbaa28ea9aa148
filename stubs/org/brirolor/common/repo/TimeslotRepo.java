// Stand-in for the game's common library: the current timeslot and the ones open for trading.
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.Timeslot;
import org.springframework.stereotype.Repository;

@Repository
public class TimeslotRepo {

	private int firstEnabled = 1;
	private int lastEnabled = 0;

	/** The current timeslot is the one before the first enabled one. */
	public void update(int firstEnabled, int lastEnabled) {
		this.firstEnabled = firstEnabled;
		this.lastEnabled = lastEnabled;
	}

	public Timeslot currentTimeslot() {
		return new Timeslot(firstEnabled - 1);
	}

	public List<Timeslot> enabledTimeslots() {
		List<Timeslot> result = new ArrayList<>();
		for (int i = firstEnabled; i <= lastEnabled; i++) {
			result.add(new Timeslot(i));
		}
		return result;
	}
}
