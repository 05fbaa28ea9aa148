// Stand-in for the game's common library: the timeslots open for trading from now on.
package org.brirolor.common.msg;

public class TimeslotUpdate {

	private final int firstEnabled;
	private final int lastEnabled;

	public TimeslotUpdate(int firstEnabled, int lastEnabled) {
		this.firstEnabled = firstEnabled;
		this.lastEnabled = lastEnabled;
	}

	public int getFirstEnabled() {
		return firstEnabled;
	}

	public int getLastEnabled() {
		return lastEnabled;
	}
}
