// Stand-in for the game's common library: the simulated current time, set by the broker core.
package org.brirolor.common;

import org.joda.time.Instant;
import org.springframework.stereotype.Service;

@Service
public class TimeService {

	// Static, so that objects that are not beans (Tariff) read the same clock.
	private static Instant currentTime = Timeslot.BASE;

	static Instant now() {
		return currentTime;
	}

	public Instant getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Instant time) {
		currentTime = time;
	}
}
