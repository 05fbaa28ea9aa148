/*
 * Checks CustomerRecord's per-timeslot subscription history: signups of 8 and 5 are capped at the
 * population of 10, withdrawing 4 before slot 3 leaves 6 there, and negative indices read the
 * first slot of both the population and the usage history.
 */
package org.brirolor.mertacor.utils;

import static org.junit.Assert.assertEquals;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.enumerations.PowerType;
import org.junit.Test;

public class CustomerRecordTest {

	@Test
	public void subscriptionsAreCappedAndKeptPerTimeslot() {
		CustomerRecord record = new CustomerRecord(new CustomerInfo("Office", PowerType.CONSUMPTION, 10),
				new double[] { -1, -2 });
		record.signup(8);
		record.signup(5);
		record.produceConsume(2, -3.0);
		record.withdraw(4);
		record.produceConsume(3, -2.0);
		// Slot 2 still reads 10, so the withdrawal of 4 shows only from slot 3 onward.
		assertEquals(10, (int) record.getSubscribedPopulation(2));
		assertEquals(6, (int) record.getSubscribedPopulation(3));
		// a negative index reads slot 0 of the history, where the whole population counts
		assertEquals(10, (int) record.getSubscribedPopulation(-5));
		assertEquals(-1.0, record.getUsage(-5), 0);
	}
}
