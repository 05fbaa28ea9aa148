// Stand-in for the game's common library: the server's answer to a broker's tariff message.
package org.brirolor.common.msg;

public class TariffStatus {

	private final long tariffId;
	private final String status;

	public TariffStatus(long tariffId, String status) {
		this.tariffId = tariffId;
		this.status = status;
	}
}
