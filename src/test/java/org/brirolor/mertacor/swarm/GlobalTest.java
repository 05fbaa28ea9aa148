package org.brirolor.mertacor.swarm;

import static org.junit.Assert.assertArrayEquals;

import org.brirolor.common.Broker;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.junit.Test;

/**
 * Positions are read in the order signup, early withdrawal, periodic payment and rate, as each
 * expected array lines up with the tariff set below.
 */
public class GlobalTest {

	@Test
	public void particleLimitsFollowTheLastTariffAndTheCustomers() {
		Global global = Global.getGlobalInstance();
		global.setMyTariff(new TariffSpecification(new Broker("mertacor"), PowerType.CONSUMPTION).withSignupPayment(-8)
				.withEarlyWithdrawPayment(-19).withPeriodicPayment(-0.1).addRate(new Rate().withValue(-0.3)));
		// few customers: the last tariff is the new minimum
		global.setParticleLimits("FEW", PowerType.CONSUMPTION);
		assertArrayEquals(new double[] { -8, -19, -0.1, -0.3 }, global.getMinPos(PowerType.CONSUMPTION), 1e-12);
		// many: 10 % further from zero, but not past the absolute minimum
		global.setParticleLimits("MANY", PowerType.CONSUMPTION);
		// -19 × 1.1 would be -20.9, past the absolute minimum, so that entry stops at -20; the
		// other three are the tariff's values × 1.1.
		assertArrayEquals(new double[] { -8.8, -20, -0.11, -0.33 }, global.getMinPos(PowerType.CONSUMPTION), 1e-12);
		// production payments start at half their minimum and move the same way; its rate falls by
		// 10 % to 0.00675 and is held at the minimum of 0.015
		global.setParticleLimits("MANY", PowerType.PRODUCTION);
		assertArrayEquals(new double[] { -2.75, -2.75, -0.055, 0.015 }, global.getMinPos(PowerType.PRODUCTION), 1e-12);
		assertArrayEquals(new double[] { 0, 0, -0.003, 0.03 }, global.getMaxPos(PowerType.PRODUCTION), 1e-12);
	}
}
