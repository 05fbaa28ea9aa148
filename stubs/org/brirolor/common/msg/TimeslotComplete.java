// Stand-in for the game's common library: the server has sent everything for a timeslot.
package org.brirolor.common.msg;

public class TimeslotComplete {

	private final int timeslotIndex;

	public TimeslotComplete(int timeslotIndex) {
		this.timeslotIndex = timeslotIndex;
	}

	public int getTimeslotIndex() {
		return timeslotIndex;
	}
}
