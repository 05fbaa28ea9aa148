/*
 * Builds a Swarm for one consumption customer, using the tariff list that a RecordingBroker
 * collects after it receives only a default tariff. It checks that the village's competition
 * coefficient is exactly one. It then checks that the objective function charges a position's
 * signup payment once per member of the customer.
 */
package org.brirolor.mertacor.swarm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.mertacor.core.RecordingBroker;
import org.brirolor.mertacor.services.DataCollectorService;
import org.junit.Test;

public class SwarmTest {

	@Test
	public void theDefaultTariffAddsExactlyOneToTheCompetitionAndEachPositionPaysItsOwnSignup() {
		RecordingBroker core = new RecordingBroker();
		// a default tariff with a signup payment, whose cost differs from its variable part
		core.receiveMessage(new TariffSpecification(new Broker("default broker"), PowerType.CONSUMPTION)
				.withSignupPayment(-5).addRate(new Rate().withValue(-0.5)));
		CustomerInfo village = new CustomerInfo("Village 3", PowerType.CONSUMPTION, 10);
		HashMap<CustomerInfo, double[]> usage = new HashMap<>();
		usage.put(village, new double[24]);
		Arrays.fill(usage.get(village), -10.0);
		Swarm swarm = new Swarm(usage, core.getBroker(), PowerType.CONSUMPTION,
				core.getBean(DataCollectorService.class).getTariffList(PowerType.CONSUMPTION, false), null,
				new TariffEvaluationHelper());
		// The test expects a coefficient of exactly 1.0 for the village, and the default tariff is
		// the only tariff the core received.
		assertEquals(1.0, swarm.compCoeff.get(village), 0);
		// the village accepts fully; a signup 10 dearer costs its 10 members 100, times 100 percent
		double cheaper = swarm.getObjectiveFunction(new double[] { -5, -10, -0.1, -0.3 });
		double dearer = swarm.getObjectiveFunction(new double[] { -15, -10, -0.1, -0.3 });
		// The two positions differ only in their first element, the signup, which is 10 more
		// negative in the dearer one, so the expected gap is -10 × 10 members × 100 = -10000.
		assertEquals(-10000, dearer - cheaper, 1e-6);
	}
}
