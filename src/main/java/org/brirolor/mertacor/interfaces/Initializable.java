package org.brirolor.mertacor.interfaces;

/**
 * A service that the broker core initializes once, before the first message arrives.
 */
public interface Initializable {

	/**
	 * Register message handlers here; the BrokerCore constructor calls this.
	 */
	void initialize(BrokerContext broker);
}
