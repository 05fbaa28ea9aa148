/*
 * Exposes collectUsage, which returns a double for a given index.
 */
package org.brirolor.mertacor.interfaces;

public interface PortfolioManager {

	double collectUsage(int index);
}
