// Stand-in for the game's common library: the terms of a tariff that a broker publishes.
package org.brirolor.common;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.enumerations.PowerType;

public class TariffSpecification {

	private static long nextId = 1;

	private final long id = nextId++;
	private final Broker broker;
	private final PowerType powerType;
	private long minDuration;
	private double signupPayment;
	private double earlyWithdrawPayment;
	private double periodicPayment;
	private final List<Rate> rates = new ArrayList<>();

	public TariffSpecification(Broker broker, PowerType powerType) {
		this.broker = broker;
		this.powerType = powerType;
	}

	public long getId() {
		return id;
	}

	public Broker getBroker() {
		return broker;
	}

	public PowerType getPowerType() {
		return powerType;
	}

	public long getMinDuration() {
		return minDuration;
	}

	public double getSignupPayment() {
		return signupPayment;
	}

	public double getEarlyWithdrawPayment() {
		return earlyWithdrawPayment;
	}

	public double getPeriodicPayment() {
		return periodicPayment;
	}

	public List<Rate> getRates() {
		return rates;
	}

	public TariffSpecification withMinDuration(long ms) {
		this.minDuration = ms;
		return this;
	}

	public TariffSpecification withSignupPayment(double payment) {
		this.signupPayment = payment;
		return this;
	}

	public TariffSpecification withEarlyWithdrawPayment(double payment) {
		this.earlyWithdrawPayment = payment;
		return this;
	}

	public TariffSpecification withPeriodicPayment(double payment) {
		this.periodicPayment = payment;
		return this;
	}

	public TariffSpecification addRate(Rate rate) {
		rates.add(rate);
		return this;
	}

	public boolean isValid() {
		return broker != null && powerType != null && !rates.isEmpty();
	}

	@Override
	public String toString() {
		return "TariffSpecification " + id + " " + broker + " " + powerType + " signup " + signupPayment
				+ " earlyWithdraw " + earlyWithdrawPayment + " periodic " + periodicPayment + " rates " + rates;
	}
}
