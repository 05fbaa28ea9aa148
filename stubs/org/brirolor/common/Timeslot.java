// Stand-in for the game's common library: timeslot n is the hour that starts n hours after the
// simulation base time.
package org.brirolor.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

public class Timeslot {

	static final Instant BASE = new DateTime(2026, 1, 1, 0, 0, DateTimeZone.UTC).toInstant();
	private static final long HOUR = 3600 * 1000L;

	private final int serialNumber;

	public Timeslot(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public Instant getStartInstant() {
		return BASE.plus(serialNumber * HOUR);
	}

	public Instant getEndInstant() {
		return getStartInstant().plus(HOUR);
	}

	@Override
	public String toString() {
		return "Timeslot " + serialNumber;
	}
}
