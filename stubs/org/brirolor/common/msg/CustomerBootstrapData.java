// Stand-in for the game's common library: a customer's hourly net usage before the game.
package org.brirolor.common.msg;

import org.brirolor.common.enumerations.PowerType;

public class CustomerBootstrapData {

	private final String customerName;
	private final PowerType powerType;
	private final double[] netUsage;

	public CustomerBootstrapData(String customerName, PowerType powerType, double[] netUsage) {
		this.customerName = customerName;
		this.powerType = powerType;
		this.netUsage = netUsage;
	}

	public String getCustomerName() {
		return customerName;
	}

	public PowerType getPowerType() {
		return powerType;
	}

	public double[] getNetUsage() {
		return netUsage;
	}
}
