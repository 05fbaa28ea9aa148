package org.brirolor.mertacor.interfaces;

import org.brirolor.common.Broker;

/**
 * What the services see of the broker: its identity, its way out to the game server and the
 * registration of message handlers.
 */
public interface BrokerContext {

	Broker getBroker();

	String getBrokerUsername();

	/**
	 * Reaches the game server only after the core's play has started.
	 */
	void sendMessage(Object message);

	/**
	 * Messages of the given class are handed to the handler's handleMessage overload for that
	 * class.
	 */
	void registerMessageHandler(Object handler, Class<?> messageType);
}
