/*
 * Plays one whole game once for the class, then checks what the broker sent. The checks cover the
 * opening tariffs, the later consumption tariffs with their revocation, and one market order per
 * timeslot. All tests share the static core and data, so they only read the recorded messages and
 * leave the game's state alone.
 */
package org.brirolor.mertacor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brirolor.common.Order;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.mertacor.core.RecordingBroker;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A game of 120 timeslots, 360 to 479, against the server stand-in.
 */
public class GameTest {

	private static RecordingBroker core;
	private static DataCollectorService data;

	@BeforeClass
	public static void playGame() {
		core = new RecordingBroker();
		core.play(120);
		data = core.getBean(DataCollectorService.class);
	}

	/**
	 * sentAt runs parallel to sent, so a message's index in sent gives the timeslot it was sent
	 * in. A message that was never sent gives index -1, and get then throws.
	 */
	private static int sentAt(Object message) {
		return core.sentAt.get(core.sent.indexOf(message));
	}

	private static List<TariffSpecification> sentTariffs(PowerType powerType) {
		List<TariffSpecification> result = new ArrayList<>();
		for (TariffSpecification spec : core.sent(TariffSpecification.class)) {
			if (spec.getPowerType() == powerType)
				result.add(spec);
		}
		return result;
	}

	@Test
	public void initialTariffsAt360() {
		// Both consumption types open with the same tariff, and only the first rate and the signup
		// payment are compared.
		for (PowerType powerType : Arrays.asList(PowerType.CONSUMPTION, PowerType.INTERRUPTIBLE_CONSUMPTION)) {
			TariffSpecification first = sentTariffs(powerType).get(0);
			assertEquals(360, sentAt(first));
			assertEquals(-0.45, first.getRates().get(0).getValue(), 0);
			assertEquals(-10.0, first.getSignupPayment(), 0);
		}
	}

	@Test
	public void swarmTariffsWithFewCustomersAndARevocationAtTheSixth() {
		List<TariffSpecification> tariffs = sentTariffs(PowerType.CONSUMPTION);
		List<Integer> times = new ArrayList<>();
		int killed = 0;
		for (int i = 0; i < tariffs.size(); i++) {
			times.add(sentAt(tariffs.get(i)));
			if (i > 0) {
				// with few customers a new tariff is no dearer than the last one
				double rate = tariffs.get(i).getRates().get(0).getValue();
				// Rates here are negative, so a rate no lower than the previous one is no dearer.
				// Every new rate must also stay at or below -0.065.
				assertTrue(rate >= tariffs.get(i - 1).getRates().get(0).getValue() && rate <= -0.065);
			}
			// A tariff counts as revoked when the repo shows it KILLED, and its TariffRevoke is
			// then found by id among the sent messages.
			if (core.getBean(TariffRepo.class).findTariffById(tariffs.get(i).getId()).getState() == Tariff.State.KILLED) {
				killed++;
				// the server is told of the revocation in the timeslot it is chosen
				TariffRevoke revoke = null;
				for (TariffRevoke sent : core.sent(TariffRevoke.class)) {
					if (sent.getTariffId() == tariffs.get(i).getId())
						revoke = sent;
				}
				// 478 is the last strategy call in the list below, and the revoke must go out in
				// that same timeslot.
				assertEquals(478, sentAt(revoke));
				assertEquals("mertacor", revoke.getBroker().getUsername());
			}
		}
		// a strategy call every 6 timeslots, and with few customers a tariff every fourth call
		assertEquals(Arrays.asList(360, 382, 406, 430, 454, 478), times);
		assertEquals(1, killed);
		// Six consumption tariffs were sent and one was killed, which leaves five of the broker's
		// own.
		assertEquals(5, data.getMyTariffsPerPowerType(PowerType.CONSUMPTION).size());
	}

	@Test
	public void anOrderEveryTimeslotForTheTenthEnabledOne() {
		List<Order> orders = core.sent(Order.class);
		assertEquals(120, orders.size());
		for (Order order : orders) {
			int t = sentAt(order);
			// Each order is for the timeslot ten after the one it was sent in.
			assertEquals(t + 10, order.getTimeslot().getSerialNumber());
			double needed = -data.getNeededKWh(t + 1);
			// The quantity comes from the next timeslot: the negated needed kWh plus the produced
			// kWh, divided by 1000 to give MWh. The limit price is the sending timeslot's market
			// price minus 15.
			assertEquals((needed + data.getProducedKWh(t + 1)) / 1000, order.getMWh(), 1e-12);
			assertEquals(data.getMarketPrice(t) - 15, order.getLimitPrice(), 1e-12);
		}
		assertTrue(orders.get(119).getMWh() > 0);
	}
}
