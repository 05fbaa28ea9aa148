/*
 * Feeds hand-built server messages to a RecordingBroker through receiveMessage, so each one takes
 * the core's class-based dispatch to the services. The results are then read back from the
 * DataCollectorService, the repos and the broker. JUnit makes a new instance for each test method,
 * so every test gets its own core and beans. sendContext plays the opening messages: properties,
 * then the competition, then the cash. The spec and send helpers build tariffs and tariff
 * transactions on top of that.
 */
package org.brirolor.mertacor.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.Broker;
import org.brirolor.common.CashPosition;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.Competition;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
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
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.mertacor.core.RecordingBroker;
import org.brirolor.mertacor.interfaces.MarketManager;
import org.junit.Test;

/**
 * The server's messages, each handed to the services through the core's dispatch.
 */
public class MessageHandlingTest {

	private final RecordingBroker core = new RecordingBroker();
	/**
	 * Fields are set in declaration order after core, so data and tariffRepo are the beans of this
	 * test's own core.
	 */
	private final DataCollectorService data = core.getBean(DataCollectorService.class);
	private final TariffRepo tariffRepo = core.getBean(TariffRepo.class);
	/**
	 * Three customers give 30 consumers and 2 + 3 = 5 producers, the counts that
	 * contextMessagesReachTheDataCollector expects.
	 */
	private final CustomerInfo village = new CustomerInfo("Village 2", PowerType.CONSUMPTION, 30);
	private final CustomerInfo wind = new CustomerInfo("Wind park", PowerType.WIND_PRODUCTION, 2);
	private final CustomerInfo solar = new CustomerInfo("Solar roofs", PowerType.SOLAR_PRODUCTION, 3);

	/**
	 * Properties go first, because the Competition handler calls initStatus. Every numeric key
	 * gets -1.5, since the handler parses each one and would fail on a missing key.
	 */
	private void sendContext() {
		Properties props = new Properties();
		for (String key : Arrays.asList("publicationFee", "revocationFee", "bankInterest", "defaultMargin",
				"defaultSpotPrice", "balancingCost", "distributionFee", "sellerSurplusRatio", "defaultClearingPrice")) {
			props.setProperty(key, "-1.5");
		}
		props.setProperty("settlementProcess", "static");
		core.receiveMessage(props);
		// Three broker names, so the collector reports 3 brokers.
		core.receiveMessage(new Competition(Arrays.asList("default broker", "mertacor", "third"),
				Arrays.asList(village, wind, solar), 336, 100, 24));
		core.receiveMessage(new CashPosition(core.getBroker(), 1234.5));
	}

	/**
	 * A spec for "mertacor" is owned by the core's own Broker object, so the services treat it as
	 * the broker's tariff. Any other name gets a new Broker.
	 */
	private TariffSpecification spec(String broker, PowerType powerType, double rate) {
		Broker owner = broker.equals("mertacor") ? core.getBroker() : new Broker(broker);
		return new TariffSpecification(owner, powerType).addRate(new Rate().withValue(rate));
	}

	/**
	 * Every transaction is dated timeslot 370 and owned by the spec's broker.
	 */
	private void send(TariffTransaction.Type type, TariffSpecification spec, CustomerInfo customer, int count,
			double kWh, double charge) {
		core.receiveMessage(new TariffTransaction(spec.getBroker(), 370, type, spec, customer, count, kWh, charge));
	}

	@Test
	public void contextMessagesReachTheDataCollector() {
		sendContext();
		assertEquals(3, data.getNumberOfBrokers());
		assertEquals(1234.5, data.getCash(), 0);
		assertEquals(30, data.getAllConsumers());
		assertEquals(5, data.getAllProducers());
		// No signup has arrived yet, so the broker has no consumers of its own.
		assertEquals(0, data.getMyConsumers());
		assertSame(wind, core.getBean(CustomerRepo.class).findByNameAndPowerType("Wind park", PowerType.WIND_PRODUCTION));
	}

	@Test
	public void customerBootstrapGivesTheMeanUsageOfEachHour() {
		sendContext();
		double[] usage = new double[336];
		for (int i = 0; i < usage.length; i++) {
			// Index i is hour i % 24 of day i / 24, and the usage there is minus the hour minus
			// the day, over 336 / 24 = 14 days.
			usage[i] = -(i % 24) - i / 24;
		}
		core.receiveMessage(new CustomerBootstrapData("Village 2", PowerType.CONSUMPTION, usage));
		double[] mean = data.getBootstrapMeanConsumption().get(village);
		// hour h of day d is -h - d, and days 0 to 13 average 6.5
		assertEquals(-6.5, mean[0], 1e-9);
		// Hour 3 averages -3 - 6.5 = -9.5.
		assertEquals(-9.5, mean[3], 1e-9);
	}

	@Test
	public void marketBootstrapPricesAreKeptAsGiven() {
		// Two bootstrap hours, with quantities 10 and 30 and prices -40 and -20.
		core.receiveMessage(new MarketBootstrapData(new double[] { 10, 30 }, new double[] { -40, -20 }));
		assertEquals(-40.0, data.getMarketPrice(0), 0);
		assertEquals(-20.0, data.getMarketPrice(1), 0);
		// An hour with no bootstrap entry reads as 0.
		assertEquals(0.0, data.getMarketPrice(2), 0);
		// nothing bought: the market price, and 0 where there is none
		assertEquals(-20.0, data.getBoughtPrice(1), 0);
		assertEquals(0.0, data.getBoughtPrice(2), 0);
	}

	@Test
	public void competingTariffsAreKeptAndTheBrokersOwnAreNot() {
		sendContext();
		TariffSpecification other = spec("third", PowerType.CONSUMPTION, -0.3);
		TariffSpecification byDefault = spec("default broker", PowerType.INTERRUPTIBLE_CONSUMPTION, -0.5);
		core.receiveMessage(other);
		core.receiveMessage(byDefault);
		// The broker's own spec enters the TariffRepo but is left out of the competing list.
		core.receiveMessage(spec("mertacor", PowerType.CONSUMPTION, -0.4));
		assertEquals(Arrays.asList(other), data.getCompetingTariffsPerPowerType(PowerType.CONSUMPTION));
		// a consumption list holds the interruptible tariffs too
		List<Tariff> tariffs = data.getTariffList(PowerType.CONSUMPTION, false);
		assertEquals(Arrays.asList(other, byDefault),
				Arrays.asList(tariffs.get(0).getTariffSpec(), tariffs.get(1).getTariffSpec()));
		// The default broker's tariff is kept in the repo as well.
		assertNotNull(tariffRepo.findTariffById(byDefault.getId()));
	}

	@Test
	public void revocationsOfCompetingAndOwnTariffs() {
		sendContext();
		TariffSpecification other = spec("third", PowerType.CONSUMPTION, -0.3);
		core.receiveMessage(other);
		// A competing tariff leaves the competing list after its TariffRevoke and REVOKE
		// transaction, and the repo shows it KILLED.
		core.receiveMessage(new TariffRevoke(other.getBroker(), other.getId()));
		send(TariffTransaction.Type.REVOKE, other, null, 0, 0, 0);
		assertTrue(data.getCompetingTariffsPerPowerType(PowerType.CONSUMPTION).isEmpty());
		assertEquals(Tariff.State.KILLED, tariffRepo.findTariffById(other.getId()).getState());

		// the broker's own, published as PortfolioManagerService does it
		TariffSpecification mine = spec("mertacor", PowerType.CONSUMPTION, -0.4);
		tariffRepo.addSpecification(mine);
		data.addMyTariff(mine);
		core.receiveMessage(new TariffRevoke(core.getBroker(), mine.getId()));
		send(TariffTransaction.Type.REVOKE, mine, null, 0, 0, 0);
		// Revoke messages for the broker's own tariff change nothing: the tariff stays in the list
		// and stays ACTIVE.
		assertEquals(Arrays.asList(mine), data.getMyTariffsPerPowerType(PowerType.CONSUMPTION));
		assertEquals(Tariff.State.ACTIVE, tariffRepo.findTariffById(mine.getId()).getState());
	}

	@Test
	public void tariffTransactionsOfEachType() {
		sendContext();
		TariffSpecification mine = spec("mertacor", PowerType.CONSUMPTION, -0.4);
		// 10 signups minus 4 withdrawals leave 6 consumers.
		send(TariffTransaction.Type.SIGNUP, mine, village, 10, 0, 0);
		send(TariffTransaction.Type.WITHDRAW, mine, village, 4, 0, 0);
		assertEquals(6, data.getMyConsumers());
		send(TariffTransaction.Type.CONSUME, mine, village, 6, -12.0, 4.8);
		send(TariffTransaction.Type.CONSUME, mine, village, 6, -10.0, 4.0);
		// Charges add up per tariff, 4.8 + 4.0 = 8.8.
		assertEquals(8.8, data.getChargePerTariff(mine), 1e-9);
		// The customer's usage for 370 holds the last value, -10, not the sum.
		assertEquals(-10.0, data.getCustomerRecordPerCustomer(village).getUsage().get(370), 0);

		TariffSpecification production = spec("mertacor", PowerType.PRODUCTION, 0.02);
		// Producers are counted apart from consumers, so this signup gives one producer and leaves
		// the 6 consumers alone.
		send(TariffTransaction.Type.SIGNUP, production, wind, 1, 0, 0);
		send(TariffTransaction.Type.PRODUCE, production, wind, 1, 50.0, -1.0);
		assertEquals(1, data.getMyProducers());
		assertEquals(50.0, data.getCurrentProduction(), 0);
		// the production of a timeslot adds up over the producers
		send(TariffTransaction.Type.SIGNUP, production, solar, 2, 0, 0);
		send(TariffTransaction.Type.PRODUCE, production, solar, 2, 30.0, -0.6);
		// 50 from the wind park plus 30 from the solar roofs gives 80.
		assertEquals(80.0, data.getCurrentProduction(), 0);
	}

	@Test
	public void aRevokedTariffOfMineTakesNoMoreUsage() {
		sendContext();
		TariffSpecification mine = spec("mertacor", PowerType.CONSUMPTION, -0.4);
		tariffRepo.addSpecification(mine);
		data.addMyTariff(mine);
		send(TariffTransaction.Type.SIGNUP, mine, village, 5, 0, 0);
		send(TariffTransaction.Type.CONSUME, mine, village, 5, -10.0, 4.0);
		// revokeMyTariff removes the tariff from the broker's list and from the charges and kills
		// it in the repo, so the CONSUME after it adds no charge.
		data.revokeMyTariff(mine);
		send(TariffTransaction.Type.CONSUME, mine, village, 5, -10.0, 4.0);
		assertTrue(data.getMyTariffsPerPowerType(PowerType.CONSUMPTION).isEmpty());
		assertTrue(!data.getChargePerTariff().containsKey(mine));
		assertEquals(Tariff.State.KILLED, tariffRepo.findTariffById(mine.getId()).getState());
	}

	@Test
	public void marketAndWeatherMessages() {
		core.receiveMessage(new MarketTransaction(core.getBroker(), 370, 2.0, 40.0));
		core.receiveMessage(new MarketTransaction(core.getBroker(), 370, 1.0, 55.0));
		// the volume-weighted price, in the market price's sign
		assertEquals(-45.0, data.getBoughtPrice(370), 1e-9);
		MarketPosition position = new MarketPosition(core.getBroker(), 370, 3.0);
		core.receiveMessage(position);
		// The MarketPosition is stored on the core's own Broker under its timeslot.
		assertSame(position, core.getBroker().findMarketPositionByTimeslot(370));
		core.receiveMessage(new DistributionTransaction(core.getBroker(), 369, -80.0, -0.8));
		// The DistributionTransaction's kWh becomes the current consumption.
		assertEquals(-80.0, data.getCurrentConsumption(), 0);
		core.receiveMessage(new BalancingTransaction(core.getBroker(), 369, 5.0, -0.3));
		// The balancing and orderbook messages are only checked for being handled without an
		// exception.
		core.receiveMessage(new Orderbook(370, 40.0));
		core.receiveMessage(new WeatherForecast(369,
				Arrays.asList(new WeatherForecastPrediction(1, 12.0), new WeatherForecastPrediction(3, 9.0))));
		// The forecast issued at 369 with lead 3 is found under 369 + 3 = 372.
		assertEquals(9.0, data.getWeatherForecast(372).getTemperature(), 0);
	}

	@Test
	public void meanMarketPriceAfterClearedTrades() {
		sendContext();
		core.receiveMessage(new MarketBootstrapData(new double[] { 10 }, new double[] { -30 }));
		// A cleared trade of 30 MWh at 50 joins the 10 MWh bootstrap hour at -30.
		core.receiveMessage(new ClearedTrade(370, 30, 50.0));
		// TimeslotComplete makes the core activate every Activatable service, and the mean is read
		// after that.
		core.receiveMessage(new TimeslotComplete(369));
		// (10 * -30 + 30 * -50) / 40
		assertEquals(-45.0, core.getBean(MarketManager.class).getMeanMarketPrice(), 1e-9);
	}

	@Test
	public void marketStatisticsOfTheLast24Timeslots() {
		// 24 bootstrap hours of 1 MWh each, priced -1 to -24.
		double[] mwh = new double[24];
		double[] prices = new double[24];
		for (int i = 0; i < 24; i++) {
			mwh[i] = 1;
			prices[i] = -(i + 1);
		}
		core.receiveMessage(new MarketBootstrapData(mwh, prices));
		for (int i = 376; i < 400; i++) {
			// Weather reports for 376 to 399, where the second value i - 370 runs from 6 to 29 and
			// appears as the last column.
			core.receiveMessage(new WeatherReport(i, i - 370));
		}
		// Two trades for 399, at 10 and at 20.
		core.receiveMessage(new ClearedTrade(399, 1, 10.0));
		core.receiveMessage(new ClearedTrade(399, 1, 20.0));
		// One row for each timeslot from 376 to 399.
		List<double[]> rows = data.computeMarketStatistics(400);
		assertEquals(24, rows.size());
		// no trades: the bootstrap price of the hour, 376 % 24 = 16
		assertArrayEquals(new double[] { -17, 0, -17, -17, 6 }, rows.get(0), 1e-9);
		// traded: 10 and 20 in the market price's sign, with their standard deviation
		assertArrayEquals(new double[] { -15, 5, -10, -20, 29 }, rows.get(23), 1e-9);
	}
}
