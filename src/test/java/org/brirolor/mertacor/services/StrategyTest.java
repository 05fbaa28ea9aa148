/*
 * Calls the tariff strategy parts directly instead of through the game. The tests cover
 * MyBrokerService.process at chosen indexes, FuzzyUpdateStrategyService.run over repeated calls,
 * and the fuzzy membership values FEW and MANY. The first two tests play one timeslot first, so
 * the collector holds the data of a started game.
 */
package org.brirolor.mertacor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.mertacor.core.RecordingBroker;
import org.brirolor.mertacor.swarm.Global;
import org.junit.Test;

public class StrategyTest {

	@Test
	public void processUpdatesTariffsOnlyWhenTheIndexMod6Is4() {
		RecordingBroker core = new RecordingBroker();
		core.play(1);
		DataCollectorService data = core.getBean(DataCollectorService.class);
		// The manager is built from the collector's bootstrap mean consumption and the core's
		// broker.
		OptimalTariffManager manager = new OptimalTariffManager(data.getBootstrapMeanConsumption(), core.getBroker());
		HashMap<PowerType, List<Tariff>> competing = new HashMap<>();
		HashMap<PowerType, List<Tariff>> mine = new HashMap<>();
		// The list from getTariffList(false) goes into the competing map and the list from
		// getTariffList(true) into the broker's map.
		competing.put(PowerType.CONSUMPTION, data.getTariffList(PowerType.CONSUMPTION, false));
		mine.put(PowerType.CONSUMPTION, data.getTariffList(PowerType.CONSUMPTION, true));
		MyBrokerService broker = core.getBean(MyBrokerService.class);
		List<List<TariffSpecification>> results = new ArrayList<>();
		// 4, 10, 16 and 22 have index mod 6 of 4, while 5, 11 and 17 do not, so the fourth
		// qualifying call is the last one.
		for (int index : new int[] { 4, 5, 10, 11, 16, 17, 22 }) {
			// 10 of 100 consumers is few
			results.add(broker.process(index, 10, 0, 0, 100, 40, 2, 2, data.getCustomersByTariff(),
					data.getMyTariffsPerPowerType(), 0.0, competing, mine, manager, data.getChargePerTariff()));
		}
		// with few customers the fourth call at an index mod 6 of 4 brings a tariff
		for (int i = 0; i < 6; i++) {
			// The first three qualifying calls and all the others bring nothing.
			assertTrue(results.get(i).isEmpty());
		}
		assertEquals(1, results.get(6).size());
		assertEquals(PowerType.CONSUMPTION, results.get(6).get(0).getPowerType());
	}

	@Test
	public void aProductionTariffComesAgainAfterItsCounterPassedSeven() {
		RecordingBroker core = new RecordingBroker();
		core.play(1);
		DataCollectorService data = core.getBean(DataCollectorService.class);
		OptimalTariffManager manager = new OptimalTariffManager(data.getBootstrapMeanConsumption(), core.getBroker());
		// Puts a production tariff of the broker, with periodic payment -0.01 and rate 0.02, on
		// the Global instance before run is called.
		Global.getGlobalInstance().setMyTariff(new TariffSpecification(core.getBroker(), PowerType.PRODUCTION)
				.withPeriodicPayment(-0.01).addRate(new Rate().withValue(0.02)));
		HashMap<PowerType, List<Tariff>> competing = new HashMap<>();
		HashMap<PowerType, List<Tariff>> mine = new HashMap<>();
		competing.put(PowerType.PRODUCTION, data.getTariffList(PowerType.PRODUCTION, false));
		// The broker's own production list starts empty.
		mine.put(PowerType.PRODUCTION, new ArrayList<>());
		FuzzyUpdateStrategyService fuzzy = new FuzzyUpdateStrategyService();
		// all 9 producers are many: five calls leave the counter at 5
		for (int i = 0; i < 5; i++) {
			// Only the third argument changes between the two loops: 9 here and 0 below.
			assertTrue(fuzzy.run(0, 0, 9, 100, 40, 9, 0.0, 3, competing, mine, manager).isEmpty());
		}
		// none is few: the counter climbs past 7, restarts after 10 and brings a tariff at 3
		int calls = 1;
		// calls starts at 1 and counts every empty result plus the call that brings a tariff. The
		// cap of 20 ends the loop if no tariff comes.
		while (fuzzy.run(0, 0, 0, 100, 40, 9, 0.0, 3, competing, mine, manager).isEmpty() && calls < 20) {
			calls++;
		}
		assertEquals(10, calls);
	}

	@Test
	public void membershipOfFewAndMany() {
		FuzzyUpdateStrategyService fuzzy = new FuzzyUpdateStrategyService();
		// sets the populations and the number of brokers; no tariff of mine, so nothing is generated
		assertTrue(fuzzy.run(0, 0, 0, 100, 40, 9, 0.0, 3, new HashMap<>(), new HashMap<>(), null).isEmpty());
		// a third of 100 is the share, 67 the far edge; of 9 producers 3 and 6
		for (int i = 0; i < 20; i++) {
			// Repeating the checks 20 times shows they give the same answer on every call.
			assertEquals("FEW", fuzzy.evaluateCustomers(33, PowerType.CONSUMPTION));
			assertEquals("MANY", fuzzy.evaluateCustomers(68, PowerType.CONSUMPTION));
			// 7 of 9 producers is past the far edge at 6.
			assertEquals("MANY", fuzzy.evaluateCustomers(7, PowerType.PRODUCTION));
		}
		// 50 lies half way between 33 and 67, so both the falling and the rising membership give
		// 0.5. Past 67, the rising one is 1.
		assertEquals(0.5, fuzzy.new HalfTrapezoidalFuzzyNumber(33, 67, false).getValue(50), 1e-12);
		assertEquals(0.5, fuzzy.new HalfTrapezoidalFuzzyNumber(67, 33, true).getValue(50), 1e-12);
		assertEquals(1.0, fuzzy.new HalfTrapezoidalFuzzyNumber(67, 33, true).getValue(80), 0);
	}
}
