/*
 * Stand-in for the game server, a host that can't be had here. It plays one game against one
 * broker in process: every message comes from its own small formulas, a seeded Random and what
 * the broker sent in the previous timeslot.
 */
package org.brirolor.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.function.Consumer;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.Broker;
import org.brirolor.common.CashPosition;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.Competition;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Orderbook;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.WeatherForecast;
import org.brirolor.common.WeatherForecastPrediction;
import org.brirolor.common.WeatherReport;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;

public class GameServer {

	public static final int FIRST_TIMESLOT = 360;
	static final int BOOTSTRAP_TIMESLOTS = 336;
	static final int OPEN_TIMESLOTS = 24;
	static final String DEFAULT_BROKER = "default broker";

	private final Random random = new Random(7);
	private final Broker broker;
	private final Broker defaultBroker = new Broker(DEFAULT_BROKER);
	private final Consumer<Object> toBroker;
	private final int timeslots;
	private final Properties config = new Properties();
	private final List<CustomerInfo> customers = Arrays.asList(
			new CustomerInfo("Village 1", PowerType.CONSUMPTION, 100),
			new CustomerInfo("Office complex", PowerType.CONSUMPTION, 60),
			new CustomerInfo("Cold storage", PowerType.INTERRUPTIBLE_CONSUMPTION, 40),
			new CustomerInfo("Wind farm", PowerType.WIND_PRODUCTION, 1),
			new CustomerInfo("Solar park", PowerType.SOLAR_PRODUCTION, 1));
	// the broker's tariffs and, for each customer, how many of its members are on each of them
	private final Map<TariffSpecification, Tariff> brokerTariffs = new HashMap<>();
	private final Map<CustomerInfo, Map<TariffSpecification, Integer>> subscriptions = new LinkedHashMap<>();
	private final Map<Integer, Double> positions = new HashMap<>();
	private List<Object> inbox = new ArrayList<>();
	private TariffSpecification extraTariff;
	private double cash = 0.0;

	public GameServer(String brokerUsername, Consumer<Object> toBroker, int timeslots) {
		this.broker = new Broker(brokerUsername);
		this.toBroker = toBroker;
		this.timeslots = timeslots;
		config.setProperty("publicationFee", "-50.0");
		config.setProperty("revocationFee", "-50.0");
		config.setProperty("bankInterest", "0.0");
		config.setProperty("defaultMargin", "0.05");
		config.setProperty("settlementProcess", "static");
		config.setProperty("defaultSpotPrice", "50.0");
		config.setProperty("balancingCost", "-0.06");
		config.setProperty("distributionFee", "-0.01");
		config.setProperty("sellerSurplusRatio", "0.5");
		config.setProperty("defaultClearingPrice", "40.0");
	}

	/** What the broker sends is answered in the next timeslot. */
	public void receiveMessage(Object message) {
		inbox.add(message);
	}

	public void play() {
		toBroker.accept(config);
		toBroker.accept(new Competition(Arrays.asList(DEFAULT_BROKER, broker.getUsername()), customers,
				BOOTSTRAP_TIMESLOTS, timeslots, OPEN_TIMESLOTS));
		for (CustomerInfo customer : customers) {
			double[] usage = new double[BOOTSTRAP_TIMESLOTS];
			for (int i = 0; i < usage.length; i++) {
				usage[i] = netUsage(customer, i, customer.getPopulation());
			}
			toBroker.accept(new CustomerBootstrapData(customer.getName(), customer.getPowerType(), usage));
		}
		// market prices in the broker's sign: what a buyer pays is negative
		double[] mwh = new double[BOOTSTRAP_TIMESLOTS];
		double[] prices = new double[BOOTSTRAP_TIMESLOTS];
		for (int i = 0; i < mwh.length; i++) {
			mwh[i] = tradedMWh();
			prices[i] = -price(i);
		}
		toBroker.accept(new MarketBootstrapData(mwh, prices));
		toBroker.accept(defaultTariff(PowerType.CONSUMPTION, -0.5));
		toBroker.accept(defaultTariff(PowerType.PRODUCTION, 0.01));
		for (int t = FIRST_TIMESLOT; t < FIRST_TIMESLOT + timeslots; t++) {
			step(t);
		}
	}

	private void step(int t) {
		List<Object> received = inbox;
		inbox = new ArrayList<>();
		toBroker.accept(new TimeslotUpdate(t + 1, t + OPEN_TIMESLOTS));
		List<TariffSpecification> published = new ArrayList<>();
		for (Object message : received) {
			if (message instanceof TariffSpecification) {
				TariffSpecification spec = (TariffSpecification) message;
				brokerTariffs.put(spec, new Tariff(spec));
				published.add(spec);
				cash += Double.parseDouble(config.getProperty("publicationFee"));
				toBroker.accept(spec);
			} else if (message instanceof TariffRevoke) {
				revoke(t, (TariffRevoke) message);
			}
		}
		// the default broker offers an interruptible tariff for ten timeslots
		if (t == FIRST_TIMESLOT + 2) {
			extraTariff = defaultTariff(PowerType.INTERRUPTIBLE_CONSUMPTION, -0.4);
			toBroker.accept(extraTariff);
		} else if (t == FIRST_TIMESLOT + 12) {
			toBroker.accept(new TariffRevoke(defaultBroker, extraTariff.getId()));
			toBroker.accept(new TariffTransaction(defaultBroker, t, TariffTransaction.Type.REVOKE, extraTariff, null, 0,
					0.0, 0.0));
		}
		subscribe(t, published);
		double usage = useEnergy(t);
		for (Object message : received) {
			// an empty order trades nothing
			if (message instanceof Order && ((Order) message).getMWh() != 0.0) {
				Order order = (Order) message;
				int slot = order.getTimeslot().getSerialNumber();
				positions.merge(slot, order.getMWh(), Double::sum);
				cash -= order.getMWh() * price(slot);
				toBroker.accept(new MarketTransaction(broker, slot, order.getMWh(), price(slot)));
				toBroker.accept(new MarketPosition(broker, slot, positions.get(slot)));
			}
		}
		for (int slot = t + 1; slot <= t + OPEN_TIMESLOTS; slot++) {
			// Each cleared trade is a random volume at the price formula with a random spread of
			// up to 10 % either way, drawn apart from any order, the broker's included, whereas a
			// real market clears its trades from the orders placed.
			toBroker.accept(new ClearedTrade(slot, tradedMWh(), price(slot) * (0.9 + 0.2 * random.nextDouble())));
		}
		// The orderbook's clearing price is the bare formula price of the next timeslot, not one
		// found from bids and asks.
		toBroker.accept(new Orderbook(t + 1, price(t + 1)));
		toBroker.accept(new WeatherReport(t, temperature(t) + random.nextGaussian()));
		List<WeatherForecastPrediction> predictions = new ArrayList<>();
		for (int ahead = 1; ahead <= OPEN_TIMESLOTS; ahead++) {
			predictions.add(new WeatherForecastPrediction(ahead, temperature(t + ahead)));
		}
		toBroker.accept(new WeatherForecast(t, predictions));
		double distribution = Double.parseDouble(config.getProperty("distributionFee")) * Math.abs(usage);
		double imbalance = usage + 1000 * positions.getOrDefault(t, 0.0);
		double balancing = Double.parseDouble(config.getProperty("balancingCost")) * Math.abs(imbalance);
		cash += distribution + balancing;
		toBroker.accept(new DistributionTransaction(broker, t, usage, distribution));
		toBroker.accept(new BalancingTransaction(broker, t, imbalance, balancing));
		toBroker.accept(new CashPosition(broker, cash));
		toBroker.accept(new TimeslotComplete(t));
	}

	/**
	 * Customers of the power type join each new tariff of the broker, and now and then some leave
	 * one; fewer than half of a customer's members are ever with the broker.
	 */
	private void subscribe(int t, List<TariffSpecification> published) {
		for (TariffSpecification spec : published) {
			for (CustomerInfo customer : customers) {
				int room = (customer.getPopulation() - 1) / 2 - subscribed(customer);
				int count = Math.min(room, 1 + customer.getPopulation() / 10);
				if (customer.getPowerType() == spec.getPowerType() && count > 0) {
					subscriptions.computeIfAbsent(customer, c -> new LinkedHashMap<>()).merge(spec, count, Integer::sum);
					signupOrWithdraw(t, TariffTransaction.Type.SIGNUP, spec, customer, count,
							-spec.getSignupPayment() * count);
				}
			}
		}
		if (random.nextInt(8) == 0 && !subscriptions.isEmpty()) {
			List<CustomerInfo> subscribers = new ArrayList<>(subscriptions.keySet());
			CustomerInfo customer = subscribers.get(random.nextInt(subscribers.size()));
			for (Map.Entry<TariffSpecification, Integer> sub : subscriptions.get(customer).entrySet()) {
				if (sub.getValue() > 0) {
					int count = 1 + random.nextInt(sub.getValue());
					sub.setValue(sub.getValue() - count);
					signupOrWithdraw(t, TariffTransaction.Type.WITHDRAW, sub.getKey(), customer, count,
							-sub.getKey().getEarlyWithdrawPayment() * count);
					break;
				}
			}
		}
	}

	/** Customers on a tariff the broker revokes leave it with no withdrawal charge; the broker pays the fee. */
	private void revoke(int t, TariffRevoke revoke) {
		for (TariffSpecification spec : brokerTariffs.keySet()) {
			if (spec.getId() == revoke.getTariffId()) {
				double fee = Double.parseDouble(config.getProperty("revocationFee"));
				cash += fee;
				for (Map.Entry<CustomerInfo, Map<TariffSpecification, Integer>> entry : subscriptions.entrySet()) {
					Integer count = entry.getValue().remove(spec);
					if (count != null && count > 0)
						signupOrWithdraw(t, TariffTransaction.Type.WITHDRAW, spec, entry.getKey(), count, 0.0);
				}
				toBroker.accept(revoke);
				toBroker.accept(new TariffTransaction(broker, t, TariffTransaction.Type.REVOKE, spec, null, 0, 0.0, fee));
			}
		}
	}

	private void signupOrWithdraw(int t, TariffTransaction.Type type, TariffSpecification spec,
			CustomerInfo customer, int count, double charge) {
		cash += charge;
		toBroker.accept(new TariffTransaction(broker, t, type, spec, customer, count, 0.0, charge));
	}

	/** Each subscription's energy at the tariff's rate; returns the broker's net usage in kWh. */
	private double useEnergy(int t) {
		double total = 0.0;
		for (Map.Entry<CustomerInfo, Map<TariffSpecification, Integer>> entry : subscriptions.entrySet()) {
			CustomerInfo customer = entry.getKey();
			for (Map.Entry<TariffSpecification, Integer> sub : entry.getValue().entrySet()) {
				if (sub.getValue() == 0)
					continue;
				double kWh = netUsage(customer, t, sub.getValue());
				double charge = -Math.abs(kWh) * brokerTariffs.get(sub.getKey()).getRateValue(t % 24);
				TariffTransaction.Type type = customer.getPowerType().isConsumption() ? TariffTransaction.Type.CONSUME
						: TariffTransaction.Type.PRODUCE;
				cash += charge;
				total += kWh;
				toBroker.accept(new TariffTransaction(broker, t, type, sub.getKey(), customer, sub.getValue(), kWh, charge));
			}
		}
		return total;
	}

	private int subscribed(CustomerInfo customer) {
		int count = 0;
		for (int members : subscriptions.getOrDefault(customer, new HashMap<>()).values()) {
			count += members;
		}
		return count;
	}

	private TariffSpecification defaultTariff(PowerType powerType, double rate) {
		return new TariffSpecification(defaultBroker, powerType).addRate(new Rate().withValue(rate));
	}

	/** Net usage of count members in a timeslot: consumption is negative, production positive. */
	private double netUsage(CustomerInfo customer, int timeslot, int count) {
		double daylight = Math.sin(2 * Math.PI * (timeslot % 24 - 6) / 24);
		double perMember;
		switch (customer.getPowerType()) {
		case WIND_PRODUCTION:
			perMember = 400 * random.nextDouble();
			break;
		case SOLAR_PRODUCTION:
			perMember = 300 * Math.max(0.0, daylight);
			break;
		default:
			perMember = -(1.0 + 0.5 * daylight) * (0.8 + 0.4 * random.nextDouble());
		}
		return perMember * count;
	}

	/** The wholesale price of a timeslot, dearest in the afternoon. */
	private double price(int timeslot) {
		return 40 + 15 * Math.sin(2 * Math.PI * (timeslot % 24 - 8) / 24);
	}

	private double tradedMWh() {
		return 20 + 80 * random.nextDouble();
	}

	private double temperature(int timeslot) {
		return 10 + 6 * Math.sin(2 * Math.PI * (timeslot % 24 - 9) / 24);
	}
}
