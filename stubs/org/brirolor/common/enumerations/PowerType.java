// Stand-in for the game's common library: the kinds of power a customer uses or makes.
package org.brirolor.common.enumerations;

public enum PowerType {
	CONSUMPTION, INTERRUPTIBLE_CONSUMPTION, PRODUCTION, WIND_PRODUCTION, SOLAR_PRODUCTION;

	public boolean isConsumption() {
		return this == CONSUMPTION || this == INTERRUPTIBLE_CONSUMPTION;
	}

	public boolean isInterruptible() {
		return this == INTERRUPTIBLE_CONSUMPTION;
	}

	public boolean isProduction() {
		return this == PRODUCTION || this == WIND_PRODUCTION || this == SOLAR_PRODUCTION;
	}
}
