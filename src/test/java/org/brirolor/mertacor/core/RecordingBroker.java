package org.brirolor.mertacor.core;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.repo.TimeslotRepo;

/**
 * The broker core as main builds it, keeping what it sends and the timeslot it sends it in. Before
 * play() there is no server, and what it sends goes nowhere else.
 */
public class RecordingBroker extends BrokerCore {

	public final List<Object> sent = new ArrayList<>();
	/**
	 * Same index as in sent, so both lists always have the same length.
	 */
	public final List<Integer> sentAt = new ArrayList<>();
	private boolean playing;

	public RecordingBroker() {
		super("mertacor");
	}

	@Override
	public void play(int timeslots) {
		playing = true;
		super.play(timeslots);
	}

	@Override
	public void sendMessage(Object message) {
		sent.add(message);
		// Needs a current timeslot in the repo at the moment of sending.
		sentAt.add(getBean(TimeslotRepo.class).currentTimeslot().getSerialNumber());
		// The server is set only in play, so forwarding earlier would reach no server.
		if (playing)
			super.sendMessage(message);
	}

	public <T> List<T> sent(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Object message : sent) {
			if (type.isInstance(message))
				result.add(type.cast(message));
		}
		return result;
	}
}
