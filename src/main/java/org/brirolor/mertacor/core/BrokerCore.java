package org.brirolor.mertacor.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TimeService;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.mertacor.interfaces.Activatable;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.brirolor.server.GameServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The broker's start and core: builds the services, hands each message from the game server to
 * the handlers registered for its class, and activates the services at the end of each timeslot.
 */
public class BrokerCore implements BrokerContext {

	static private Logger log = Logger.getLogger(BrokerCore.class);

	static final int DEFAULT_TIMESLOTS = 150;

	private final Broker broker;
	private final AnnotationConfigApplicationContext context;
	/**
	 * Keyed by the exact message class, so a subclass of a registered type gets no handlers. Each
	 * list keeps registration order.
	 */
	private final Map<Class<?>, List<Object>> handlers = new HashMap<Class<?>, List<Object>>();
	private GameServer server;

	public BrokerCore(String username) {
		broker = new Broker(username);
		context = new AnnotationConfigApplicationContext("org.brirolor.mertacor.services", "org.brirolor.common");
		// The core registers before any service, so for these two types its own handlers run
		// first.
		registerMessageHandler(this, TimeslotUpdate.class);
		registerMessageHandler(this, TimeslotComplete.class);
		// Services register their handlers here, so every handler is in place before the first
		// message.
		for (Initializable service : context.getBeansOfType(Initializable.class).values()) {
			service.initialize(this);
		}
	}

	/**
	 * Plays against the game server stand-in; the optional argument is the number of game
	 * timeslots.
	 */
	public static void main(String[] args) {
		// A non-numeric argument makes parseInt throw NumberFormatException.
		int timeslots = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TIMESLOTS;
		new BrokerCore("mertacor").play(timeslots);
	}

	/** Connects to the game server stand-in and runs until the game ends. */
	public void play(int timeslots) {
		// The server is set only here, so sendMessage works only once play has started.
		server = new GameServer(getBrokerUsername(), this::receiveMessage, timeslots);
		server.play();
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	@Override
	public Broker getBroker() {
		return broker;
	}

	@Override
	public String getBrokerUsername() {
		return broker.getUsername();
	}

	@Override
	public void sendMessage(Object message) {
		server.receiveMessage(message);
	}

	@Override
	public void registerMessageHandler(Object handler, Class<?> messageType) {
		// Registering the same handler twice makes it receive each message twice.
		handlers.computeIfAbsent(messageType, type -> new ArrayList<Object>()).add(handler);
	}

	/**
	 * Hands a message from the server to each handler registered for its class. A spec from the
	 * server is added to the TariffRepo first, unless the repo holds its id already.
	 */
	public void receiveMessage(Object message) {
		// The spec enters the repo before dispatch, so handlers can look it up. A repeated id
		// keeps the existing tariff and its state.
		if (message instanceof TariffSpecification) {
			TariffSpecification spec = (TariffSpecification) message;
			TariffRepo tariffRepo = context.getBean(TariffRepo.class);
			if (tariffRepo.findTariffById(spec.getId()) == null)
				tariffRepo.addSpecification(spec);
		}
		// A message of a class nobody registered is dropped without a warning.
		for (Object handler : handlers.getOrDefault(message.getClass(), new ArrayList<Object>())) {
			Method method;
			try {
				// getMethod finds only a public overload whose parameter is exactly the message
				// class. Without one, this handler is skipped and the message does not fail.
				method = handler.getClass().getMethod("handleMessage", message.getClass());
			} catch (NoSuchMethodException e) {
				log.warn(handler.getClass().getSimpleName() + " has no handler for " + message.getClass().getSimpleName());
				continue;
			}
			try {
				method.invoke(handler, message);
			} catch (InvocationTargetException e) {
				// The handler's own exception becomes the cause, and handlers later in the list
				// never see the message.
				throw new IllegalStateException("handling " + message.getClass().getSimpleName(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void handleMessage(TimeslotUpdate update) {
		TimeslotRepo timeslotRepo = context.getBean(TimeslotRepo.class);
		// The repo moves first, since the clock is set from its new current timeslot. For first
		// enabled 401, that timeslot is 400.
		timeslotRepo.update(update.getFirstEnabled(), update.getLastEnabled());
		context.getBean(TimeService.class).setCurrentTime(timeslotRepo.currentTimeslot().getStartInstant());
	}

	public void handleMessage(TimeslotComplete complete) {
		for (Activatable service : context.getBeansOfType(Activatable.class).values()) {
			service.activate(complete.getTimeslotIndex());
		}
	}
}
