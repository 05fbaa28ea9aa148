// Stand-in for the game's common library: the wholesale market's hourly volumes and prices before
// the game.
package org.brirolor.common.msg;

public class MarketBootstrapData {

	private final double[] mwh;
	private final double[] marketPrice;

	public MarketBootstrapData(double[] mwh, double[] marketPrice) {
		this.mwh = mwh;
		this.marketPrice = marketPrice;
	}

	public double[] getMwh() {
		return mwh;
	}

	public double[] getMarketPrice() {
		return marketPrice;
	}
}
