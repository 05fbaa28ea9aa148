// Stand-in for the game's common library: a broker withdraws one of its tariffs from the market.
package org.brirolor.common.msg;

import org.brirolor.common.Broker;

public class TariffRevoke {

	private final Broker broker;
	private final long tariffId;

	public TariffRevoke(Broker broker, long tariffId) {
		this.broker = broker;
		this.tariffId = tariffId;
	}

	public Broker getBroker() {
		return broker;
	}

	public long getTariffId() {
		return tariffId;
	}
}
