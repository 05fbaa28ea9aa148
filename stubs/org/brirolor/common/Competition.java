// Stand-in for the game's common library: the settings of a game, sent before it starts.
package org.brirolor.common;

import java.util.List;

public class Competition {

	private final List<String> brokers;
	private final List<CustomerInfo> customers;
	private final int bootstrapTimeslotCount;
	private final int timeslotCount;
	private final int timeslotsOpen;

	public Competition(List<String> brokers, List<CustomerInfo> customers, int bootstrapTimeslotCount,
			int timeslotCount, int timeslotsOpen) {
		this.brokers = brokers;
		this.customers = customers;
		this.bootstrapTimeslotCount = bootstrapTimeslotCount;
		this.timeslotCount = timeslotCount;
		this.timeslotsOpen = timeslotsOpen;
	}

	public List<String> getBrokers() {
		return brokers;
	}

	public List<CustomerInfo> getCustomers() {
		return customers;
	}

	public int getBootstrapTimeslotCount() {
		return bootstrapTimeslotCount;
	}

	public int getTimeslotCount() {
		return timeslotCount;
	}

	public int getTimeslotsOpen() {
		return timeslotsOpen;
	}
}
