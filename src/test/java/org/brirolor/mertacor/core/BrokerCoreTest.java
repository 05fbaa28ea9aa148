/*
 * Tests the broker core end to end: a short game against the server, a TimeslotUpdate handled
 * directly through receiveMessage, and the dispatch rules. Those rules cover a type without an
 * overload, a repeated tariff spec and a failing handler. Each test builds its own
 * RecordingBroker, so every test starts with a new Spring context and new beans.
 */
package org.brirolor.mertacor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.brirolor.common.Broker;
import org.brirolor.common.Order;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TimeService;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.msg.TariffStatus;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.mertacor.services.DataCollectorService;
import org.junit.Test;

public class BrokerCoreTest {

	@Test
	public void startInitializesEveryServiceAndPlaysTheFirstTimeslots() {
		RecordingBroker core = new RecordingBroker();
		// Going by the asserts below, three timeslots run from 360 to 362, with one order sent in
		// each.
		core.play(3);
		DataCollectorService data = core.getBean(DataCollectorService.class);
		// ContextManagerService, PortfolioManagerService and MarketManagerService took their messages
		assertEquals(2, data.getNumberOfBrokers());
		assertEquals(5, data.getBootstrapMeanConsumption().size());
		// The bootstrap market prices reach the collector, and the price for hour 0 is below zero.
		assertTrue(data.getMarketPrice(0) < 0);
		// the tariffs of 360, and an order in each timeslot
		assertEquals(2, core.sent(TariffSpecification.class).size());
		assertEquals(3, core.sent(Order.class).size());
		assertEquals(362, core.getBean(TimeslotRepo.class).currentTimeslot().getSerialNumber());
	}

	@Test
	public void timeslotUpdateMovesTheRepoAndTheClock() {
		RecordingBroker core = new RecordingBroker();
		// Timeslots 401 to 424 are 24 enabled timeslots. The repo makes the one before the first
		// enabled timeslot current, here 400, and handleMessage then sets the clock to its start.
		core.receiveMessage(new TimeslotUpdate(401, 424));
		TimeslotRepo timeslotRepo = core.getBean(TimeslotRepo.class);
		assertEquals(400, timeslotRepo.currentTimeslot().getSerialNumber());
		assertEquals(24, timeslotRepo.enabledTimeslots().size());
		assertEquals(timeslotRepo.currentTimeslot().getStartInstant(), core.getBean(TimeService.class).getCurrentTime());
	}

	@Test
	public void dispatchRules() {
		RecordingBroker core = new RecordingBroker();
		// PortfolioManagerService registers TariffStatus and has no handler for it
		core.receiveMessage(new TariffStatus(1, "success"));

		// a spec from the server enters the repo once
		TariffSpecification spec = new TariffSpecification(new Broker("other"), PowerType.PRODUCTION)
				.addRate(new Rate().withValue(0.02));
		// receiveMessage puts the spec into the TariffRepo before any dispatch, where it appears
		// as an ACTIVE tariff.
		core.receiveMessage(spec);
		TariffRepo tariffRepo = core.getBean(TariffRepo.class);
		Tariff tariff = tariffRepo.findTariffById(spec.getId());
		assertEquals(Tariff.State.ACTIVE, tariff.getState());
		tariff.setState(Tariff.State.KILLED);
		// The id is already in the repo now, so the second receive must keep the killed tariff
		// object rather than add the spec again.
		core.receiveMessage(spec);
		assertSame(tariff, tariffRepo.findTariffById(spec.getId()));

		// a handler's failure reaches the caller
		try {
			// Revoking id -1 makes a handler throw a NullPointerException inside invoke. The core
			// unwraps the InvocationTargetException and rethrows that cause inside an
			// IllegalStateException.
			core.receiveMessage(new TariffRevoke(new Broker("other"), -1));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}
}
