/*
 * Copies the game's setup into the DataCollectorService. initialize registers the service with the
 * core for three message classes, and the core's reflective dispatch then calls the matching
 * handleMessage overload. Each overload moves fields of its message into the collector's setters.
 * The Competition overload also fills the CustomerRepo and then calls initStatus.
 */
package org.brirolor.mertacor.services;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.brirolor.common.CashPosition;
import org.brirolor.common.Competition;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands the game's settings, its customers and the broker's cash to the DataCollectorService.
 */
@Service
public class ContextManagerService implements Initializable {

	/**
	 * Spring injects both fields when the core builds its context, which happens before the core
	 * calls initialize.
	 */
	@Autowired
	private DataCollectorService dataCollectorService;

	@Autowired
	private CustomerRepo customerRepo;

	@Override
	public void initialize(BrokerContext broker) {
		// The core matches handlers by exact runtime class, so a subclass of one of these types
		// would not reach this service.
		List<Class<?>> messageTypes = Arrays.asList(Competition.class, Properties.class, CashPosition.class);
		for (Class<?> clazz : messageTypes) {
			broker.registerMessageHandler(this, clazz);
		}
	}

	// The server's Properties come before the Competition, so initStatus shows both.
	public void handleMessage(Competition comp) {
		dataCollectorService.setBrokers(comp.getBrokers());
		dataCollectorService.setCustomers(comp.getCustomers());
		dataCollectorService.setBootstrapTimeslots(comp.getBootstrapTimeslotCount());
		dataCollectorService.setCompetitionDuration(comp.getTimeslotCount());
		dataCollectorService.setOpenTimeslots(comp.getTimeslotsOpen());
		// Each customer also goes into the repo, where it can later be found by name and power
		// type.
		for (CustomerInfo customer : comp.getCustomers()) {
			customerRepo.add(customer);
		}
		dataCollectorService.initStatus();
	}

	public void handleMessage(Properties serverProps) {
		// Every numeric key must be present and parseable: Double.parseDouble throws on a missing
		// or bad value, and the core rethrows the failure as an IllegalStateException.
		dataCollectorService.setPublicationFee(Double.parseDouble(serverProps.getProperty("publicationFee")));
		dataCollectorService.setRevocationFee(Double.parseDouble(serverProps.getProperty("revocationFee")));
		dataCollectorService.setBankInterest(Double.parseDouble(serverProps.getProperty("bankInterest")));
		dataCollectorService.setDefaultMargin(Double.parseDouble(serverProps.getProperty("defaultMargin")));
		// settlementProcess is kept as text, so a missing key passes null on instead of failing.
		dataCollectorService.setSettlementProcess(serverProps.getProperty("settlementProcess"));
		dataCollectorService.setDefaultSpotPrice(Double.parseDouble(serverProps.getProperty("defaultSpotPrice")));
		dataCollectorService.setBalancingCost(Double.parseDouble(serverProps.getProperty("balancingCost")));
		dataCollectorService.setDistributionFee(Double.parseDouble(serverProps.getProperty("distributionFee")));
		dataCollectorService.setSellerSurplusRatio(Double.parseDouble(serverProps.getProperty("sellerSurplusRatio")));
		dataCollectorService.setDefaultClearingPrice(Double.parseDouble(serverProps.getProperty("defaultClearingPrice")));
	}

	public void handleMessage(CashPosition cp) {
		// Only the balance of the position reaches the collector.
		dataCollectorService.setCash(cp.getBalance());
	}
}
