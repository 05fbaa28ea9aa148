// Stand-in for the game's common library: a broker's bank balance.
package org.brirolor.common;

public class CashPosition {

	private final Broker broker;
	private final double balance;

	public CashPosition(Broker broker, double balance) {
		this.broker = broker;
		this.balance = balance;
	}

	public double getBalance() {
		return balance;
	}
}
