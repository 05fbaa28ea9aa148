// Stand-in for the game's common library: a published tariff, its state and its offer date.
package org.brirolor.common;

import org.brirolor.common.enumerations.PowerType;
import org.joda.time.Instant;

public class Tariff {

	public enum State {
		OFFERED, ACTIVE, KILLED
	}

	private final TariffSpecification spec;
	private State state = State.OFFERED;
	private Instant offerDate;

	public Tariff(TariffSpecification spec) {
		this.spec = spec;
	}

	/** Dates the offer at the simulated time. */
	public void init() {
		offerDate = TimeService.now();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public TariffSpecification getTariffSpec() {
		return spec;
	}

	public PowerType getPowerType() {
		return spec.getPowerType();
	}

	public long getMinDuration() {
		return spec.getMinDuration();
	}

	public double getSignupPayment() {
		return spec.getSignupPayment();
	}

	public double getEarlyWithdrawPayment() {
		return spec.getEarlyWithdrawPayment();
	}

	public Instant getOfferDate() {
		return offerDate;
	}

	/** The value of the first rate that applies at the hour of the day, 0 where none does. */
	public double getRateValue(int hour) {
		for (Rate rate : spec.getRates()) {
			if (rate.appliesAt(hour))
				return rate.getValue();
		}
		return 0.0;
	}

	@Override
	public String toString() {
		return "Tariff " + spec.getId() + " " + state;
	}
}
