package org.brirolor.mertacor.interfaces;

/**
 * A service that the broker core activates at the end of each timeslot.
 */
public interface Activatable {

	/**
	 * Called with the index carried by the TimeslotComplete message.
	 */
	void activate(int timeslotIndex);
}
