// Stand-in for the game's common library: a customer model of the game.
package org.brirolor.common;

import org.brirolor.common.enumerations.PowerType;

public class CustomerInfo {

	private final String name;
	private final PowerType powerType;
	private final int population;

	public CustomerInfo(String name, PowerType powerType, int population) {
		this.name = name;
		this.powerType = powerType;
		this.population = population;
	}

	public String getName() {
		return name;
	}

	public PowerType getPowerType() {
		return powerType;
	}

	public int getPopulation() {
		return population;
	}

	@Override
	public String toString() {
		return name + " (" + powerType + ", " + population + ")";
	}
}
