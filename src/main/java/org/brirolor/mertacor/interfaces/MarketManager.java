/*
 * Exposes one value, a mean market price as a double.
 */
package org.brirolor.mertacor.interfaces;

public interface MarketManager {

	double getMeanMarketPrice();
}
