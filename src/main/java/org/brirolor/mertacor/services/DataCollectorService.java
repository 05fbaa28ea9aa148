package org.brirolor.mertacor.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.WeatherForecast;
import org.brirolor.common.WeatherForecastPrediction;
import org.brirolor.common.WeatherReport;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.mertacor.interfaces.Activatable;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.brirolor.mertacor.utils.Constants;
import org.brirolor.mertacor.utils.CustomerRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service collects messages generated from the World, Competitions, Customers and other Brokers
 * and manages data related to customers, tariffs, the market and the weather.
 */

@Service
public class DataCollectorService implements Initializable, Activatable {
	
	static private Logger log = Logger.getLogger(DataCollectorService.class);
	
	@Autowired
	private TariffRepo tariffRepo;
	
	private BrokerContext broker;
	
	/**
	 * competition details
	 */
	private int bootstrapDuration = 0;
	private int competitionDuration = 0;
	private int openTimeslots = 0;
	
	/**
	 * broker details
	 */
	private double cash = 0;
	private List<String> brokers;
	private List<CustomerInfo> customers;
	
	/**
	 * competition properties
	 */
	private double publicationFee = 0;
	private double revocationFee = 0;
	private double sellerSurplusRatio = 0;
	private double defaultClearingPrice = 0;
	private double defaultMargin = 0;
	private double bankInterest = 0;
	private double defaultSpotPrice = 0;
	private String settlementProcess;
	private double balancingCost = 0;
	private double distributionFee = 0;
	
	/**
	 * Estimate market Prices
	 */
	private double meanMarketPrice = 0;
	private Map<Integer, Double> marketMWh = new HashMap<Integer, Double>();
	private Map<Integer, Double> marketPrice = new HashMap<Integer, Double>();
	private Map<Integer, Double> boughtMWh = new HashMap<Integer, Double>();
	private Map<Integer, Double> boughtPrice = new HashMap<Integer, Double>();
	
	/**
	 * Last timeslot's data
	 */
	private double currentConsumption = 0;
	private double currentProduction = 0;
	private Map<Integer, Double> totalUsagePerTimeslot = new TreeMap<Integer, Double>();
	private Map<Integer, Double> balancePerTimeslot = new TreeMap<Integer, Double>();
	
	/**
	 * Store energy needed
	 */
	private Map<Integer, Double> predictedConsumption = new TreeMap<Integer,Double>();
	private Map<Integer, Double> predictedProduction = new TreeMap<Integer,Double>();
	
	/**
	 * Store orders per timeslot
	 */
	private Map<Integer, List<Order>> timeslotOrders = new TreeMap<Integer, List<Order>>();
	
	/**
	 * Customer Information
	 */
	private Map<PowerType, ArrayList<CustomerInfo>> customersPerPowerType = new HashMap<PowerType, ArrayList<CustomerInfo>>();
	private Map<CustomerInfo, CustomerRecord> historyCustomerRecordProfiles = new HashMap<CustomerInfo, CustomerRecord>();
	private Map<CustomerInfo, CustomerRecord> myCustomerRecordProfiles = new HashMap<CustomerInfo, CustomerRecord>();
	private Map<PowerType, List<TariffSpecification>> competingTariffsPerPowerType = new HashMap<PowerType, List<TariffSpecification>>();
	private Map<PowerType, List<TariffSpecification>> myTariffsPerPowerType = new HashMap<PowerType, List<TariffSpecification>>();
	private Map<TariffSpecification, ArrayList<CustomerInfo>> customersPerTariff = new HashMap<TariffSpecification, ArrayList<CustomerInfo>>();
	private Map<TariffSpecification, Integer> subscribedPopulationPerTariff;
	private Map<TariffSpecification, Double> usagePerTariff = new HashMap<TariffSpecification, Double>();
	private Map<TariffSpecification, Double> chargePerTariff = new HashMap<TariffSpecification, Double>();
	private Map<CustomerInfo, Integer> allCustomersCount = new HashMap<CustomerInfo, Integer>();
	private HashMap<CustomerInfo, Integer> myCustomersCount = new HashMap<CustomerInfo, Integer>();
	private HashMap<TariffSpecification, Tariff> myTariffsPerSpec = new HashMap<TariffSpecification, Tariff>();
	private HashMap<TariffSpecification, Tariff> competingTariffsPerSpec = new HashMap<TariffSpecification, Tariff>();
	
	/**
	 * WeatherForecast and Reports per timeslot
	 */
	private Map<Integer, WeatherForecastPrediction> weatherForecasts = new TreeMap<Integer, WeatherForecastPrediction>();
	private Map<Integer, WeatherReport> weatherReports = new TreeMap<Integer, WeatherReport> ();
	
	/**
	 * Tariffs of mine that have been revoked
	 */
	private ArrayList<TariffSpecification> revoked = new ArrayList<TariffSpecification>();
	
	/**
	 * Cleared Trades per timeslot
	 */
	private Map<Integer,ArrayList<ClearedTrade>> clearedTrades = new TreeMap<Integer, ArrayList<ClearedTrade>>();
	
	@Override
	public void initialize(BrokerContext broker) {
		log.debug("Initializing Data Collector Service");
		this.broker = broker;
		// This map is created here, not at declaration. Any subscription or revocation call made
		// before initialize throws a NullPointerException.
		subscribedPopulationPerTariff = new HashMap<TariffSpecification, Integer>();
	}
	
	/**
	 * Sets broker's cash account
	 * @param cash
	 */
	void setCash(double cash) {
		this.cash = cash;
	}
	
	/**
	 * Set BootStrap days from Competition Message
	 * @param timeslots
	 */
	void setBootstrapTimeslots(int timeslots) {
		this.bootstrapDuration = timeslots;
	}
	
	/**
	 * Set Competition days from Competition Message
	 * @param timeslots
	 */
	void setCompetitionDuration(int timeslots) {
		this.competitionDuration = timeslots;
	}
	
	/**
	 * Set Declaring days from Competition Message
	 * @param timeslots
	 */
	void setOpenTimeslots(int timeslots) {
		this.openTimeslots = timeslots;
	}
	
	/**
	 * Set Received List of brokers from Competition Message
	 * @param brokers
	 */
	void setBrokers(List<String> brokers) {
		this.brokers = brokers;
	}
	
	/**
	 * Set Publication Fee
	 * @param pFee
	 */
	void setPublicationFee(double pFee) {
		this.publicationFee = pFee;
	}

	/**
	 * Set Revocation Fee
	 * @param rFee
	 */
	void setRevocationFee(double rFee) {
		this.revocationFee = rFee;
	}
	
	/**
	 * set bank interest
	 * @param bi
	 */
	void setBankInterest(double bi) {
		this.bankInterest = bi;
	}

	/**
	 * set default margin
	 * @param dm
	 */
	void setDefaultMargin(double dm) {
		this.defaultMargin = dm;
	}
	
	/**
	 * set settlement process
	 * @param sp
	 */
	void setSettlementProcess(String sp) {
		this.settlementProcess = sp;
	}

	/**
	 * set default spot price
	 * @param dsp
	 */
	void setDefaultSpotPrice(double dsp) {
		this.defaultSpotPrice = dsp;
	}

	/**
	 * set balancing cost
	 * @param bc
	 */
	void setBalancingCost(double bc) {
		this.balancingCost = bc;
	}
	
	/**
	 * set distribution fee
	 * @param df
	 */
	void setDistributionFee(double df) {
		this.distributionFee = df;
	}
	
	/**
	 * set seller surplus ratio
	 * @param ssr
	 */
	void setSellerSurplusRatio(double ssr) {
		this.sellerSurplusRatio = ssr;
	}

	/**
	 * set default clearing price
	 * @param dcp
	 */
	void setDefaultClearingPrice(double dcp) {
		this.defaultClearingPrice = dcp;
	}
	
	/**
	 * Set The previous timeslot's consumption
	 * @param kWh
	 */
	public void setCurrentUsage(double kWh) {
		this.currentConsumption = kWh;
	}
	
	/**
	 * Set The previous timeslot's production
	 * @param kWh
	 */
	public void setCurrentProduction(double kWh) {
		this.currentProduction = kWh;
	}
	
	/**
	 * Set Predictions for consumption at index
	 * @param index
	 * @param energy
	 */
	void setPredictedEnergy(int index, double energy) {
		this.predictedConsumption.put(index, energy);
	}
	
	/**
	 * Set Predictions for production at index
	 * @param index
	 * @param energy
	 */
	void setPredictedProducedEnergy(int index, double energy) {
		this.predictedProduction.put(index, energy);
	}
	
	/**
	 * Set Customers Count
	 * @param customers
	 */
	void setCustomers(List<CustomerInfo> customers) {
		this.customers = customers;
		// Seeds the total population per customer and sets my share to zero. addCustomerToTariff
		// and removeCustomerFromTariff unbox these entries, so this must run before any
		// subscription event for a customer.
		for(CustomerInfo customer: customers) {
			allCustomersCount.put(customer, customer.getPopulation());
			myCustomersCount.put(customer, 0);
		}
	}
	
	/**
	 * Get the number of competitiors
	 * @return
	 */
	public int getNumberOfBrokers() {
		return brokers.size();
	}

	/**
	 * Get cash balance
	 * @return
	 */
	public double getCash() {
		return cash;
	}
	
	/**
	 * Get previous timeslot's usage
	 * @return
	 */
	public double getCurrentConsumption() {
		return currentConsumption;
	}
	
	/**
	 * Get previous timeslot's production
	 * @return
	 */
	public double getCurrentProduction() {
		return currentProduction;
	}

	
	/**
	 * Return estimation of the produced energy
	 * for upcoming timeslot
	 * @return
	 */
	public double getProducedKWh(int index) {
		// Returns 0.0 for an unknown index.
		if(predictedProduction.containsKey(index))
			return predictedProduction.get(index);
		return 0.0;
	}
	
	/**
	 * Return estimation of the needed energy
	 * for upcoming timeslot
	 * @return
	 */
	public double getNeededKWh(int index) {
		if(predictedConsumption.containsKey(index))
			return predictedConsumption.get(index);
		return 0.0;
	}
	
	/**
	 * Return the mean price of the energy bought for a timeslot,
	 * or the market price if nothing was bought
	 * @return
	 */
	public double getBoughtPrice(int index) {
		if(boughtPrice.get(index) != null)
			return boughtPrice.get(index);
		// Falls back to the market price when nothing was bought, which is 0.0 when there is none.
		return getMarketPrice(index);
	}
	
	/**
	 * Get Customers per Tariff
	 * @return
	 */
	public Map<TariffSpecification, ArrayList<CustomerInfo>> getCustomersByTariff() {
		return customersPerTariff;
	}
	
	/**
	 * Get Tariff per PowerType
	 * @return
	 */
	public Map<PowerType, List<TariffSpecification>> getMyTariffsPerPowerType() {
		return myTariffsPerPowerType;
	}
	
	/**
	 * Get Tariff
	 * @param spec
	 * @return
	 */
	public Tariff getMyTariffsPerSpec(TariffSpecification spec) {
		return myTariffsPerSpec.get(spec);
	}
	
	/**
	 * Get Tariffs
	 * @param pt
	 * @return
	 */
	public List<TariffSpecification> getMyTariffsPerPowerType(PowerType pt) {
		return myTariffsPerPowerType.get(pt);
	}
	
	/**
	 * Get Tariff
	 * @param spec
	 * @return
	 */
	public Tariff getCompetingTariffsPerSpec(TariffSpecification spec) {
		return competingTariffsPerSpec.get(spec);
	}
	
	/**
	 * Get Tariffs
	 * @param pt
	 * @return
	 */
	public List<TariffSpecification> getCompetingTariffsPerPowerType(PowerType pt) {
		return competingTariffsPerPowerType.get(pt);
	}
	
	/**
	 * Get Customer Usage
	 * @return
	 */
	public CustomerRecord getCustomerRecordPerCustomer(CustomerInfo customer) {
		return myCustomerRecordProfiles.get(customer);
	}
	
	/**
	 * Get charge
	 * @return
	 */
	public Map<TariffSpecification, Double> getChargePerTariff() {
		return chargePerTariff;
	}
	
	/**
	 * Get charge
	 * @return
	 */
	public Double getChargePerTariff(TariffSpecification tariff) {
		return chargePerTariff.get(tariff);
	}
	
	/**
	 * Get estimated mean Market price
	 * @return
	 */
	public double getMeanMarketPrice() {
		return meanMarketPrice;
	}
	
	/**
	 * Get Weather Forecast per timeslot
	 * @return
	 */
	public WeatherForecastPrediction getWeatherForecast(int timeslot) {
		return weatherForecasts.get(timeslot);
	}
	
	/**
	 * Sums populations of customers whose power type equals the given one exactly. Other
	 * consumption or production subtypes are not included.
	 */
	private int getCustomers(Map<CustomerInfo, Integer> customerCount, 
		PowerType powertype) {
		int consumers;
		consumers = 0;
		for(CustomerInfo customer: customerCount.keySet()) {
			if(customer.getPowerType().equals(powertype)) {
				consumers += customerCount.get(customer);
			}
		}
		return consumers;
	}
	
	/**
	 * Get myConsumers
	 * @return
	 */
	int getMyConsumers() {
		return getCustomers(myCustomersCount, PowerType.CONSUMPTION);
	}
	
	/**
	 * Get allConsumers
	 * @return
	 */
	int getAllConsumers() {
		return getCustomers(allCustomersCount, PowerType.CONSUMPTION);
	}
	
	/**
	 * Get myIntConsumers
	 * @return
	 */
	int getMyIntConsumers() {
		return getCustomers(myCustomersCount, PowerType.INTERRUPTIBLE_CONSUMPTION);
	}
	
	/**
	 * Get allIntConsumers
	 * @return
	 */
	int getAllIntConsumers() {
		return getCustomers(allCustomersCount, PowerType.INTERRUPTIBLE_CONSUMPTION);
	}
	
	/**
	 * Get myProducers
	 * @return
	 */
	int getMyProducers() {
		return getCustomers(myCustomersCount, PowerType.WIND_PRODUCTION) + 
				getCustomers(myCustomersCount, PowerType.SOLAR_PRODUCTION);
	}
	
	/**
	 * Get allProducers
	 * @return
	 */
	int getAllProducers() {
		return getCustomers(allCustomersCount, PowerType.WIND_PRODUCTION) + 
				getCustomers(allCustomersCount, PowerType.SOLAR_PRODUCTION);
	}
	
	/**
	 * Get predicted Consumption at index
	 * @return
	 */
	public double getPredictedConsumption(int index) {
		if(predictedConsumption.containsKey(index))
			return predictedConsumption.get(index);
		return 0.0;
	}
	
	/**
	 * Get predicted Production at index
	 * @return
	 */
	public double getPredictedProduction(int index) {
		if(predictedProduction.containsKey(index))
			return predictedProduction.get(index);
		return 0.0;
	}
	
	/**
	 * Initialize market with MarketBootstrapData
	 * @param data
	 */
	public void initializeMarket(MarketBootstrapData data) {
		// Bootstrap arrays fill keys 0 to n-1, where n is the MWh array length. The price array
		// must be at least that long. These low keys are what the i % 24 fallback in
		// computeMarketStatistics reads.
		for(int i=0;i<data.getMwh().length;i++) {
			marketMWh.put(i,data.getMwh()[i]);
			marketPrice.put(i,data.getMarketPrice()[i]);
		}
		System.out.println(marketPrice.toString());
	}
	
	/**
	 * Estimate the buy prices received in this timeslot
	 *
	 * @param index
	 * @param addedUsage
	 * @param addedPrice
	 */
	private void estimateMyMarketTransactions(int index, double addedUsage, double addedPrice) {
		double oldUsage, oldPrice;
		oldUsage = 0.0;
		oldPrice = 0.0;
		
		if(boughtMWh.containsKey(index)) {
			oldUsage = boughtMWh.get(index);
			// boughtPrice is only ever written together with boughtMWh, so a key present in one is
			// present in the other.
			oldPrice = boughtPrice.get(index);
		}
		
		double totalUsage = oldUsage + addedUsage;
		double totalPrice = oldUsage * oldPrice + addedUsage * addedPrice;
		boughtMWh.put(index, totalUsage);
		// Running volume-weighted mean of my purchase price for the timeslot. For example, 10 MWh
		// held at 40 plus 5 MWh added at 50 gives 15 MWh at (400 + 250) / 15 = 43.33. If the added
		// and stored volumes sum to zero, the double division yields NaN or infinity, and that
		// value is stored.
		boughtPrice.put(index, totalPrice / totalUsage);
	}
	
	/**
	 * Estimate the current buying price received in this timeslot
	 * based on clearedTrade messages
	 * @param index
	 * @param addedUsage
	 * @param addedPrice
	 */
	private void estimateMarketPrice(int index, double addedUsage, double addedPrice) {
		double oldUsage, oldPrice;
		oldUsage = 0.0;
		oldPrice = 0.0;
		if(marketMWh.containsKey(index)) {
			oldUsage = marketMWh.get(index);
			oldPrice = marketPrice.get(index);
		}
		
		double totalUsage = oldUsage + addedUsage;
		double totalPrice = oldUsage * oldPrice + addedUsage * addedPrice;
		marketMWh.put(index, totalUsage);
		// Same volume-weighted update as for my own purchases, but over all cleared trades. A slot
		// seeded by initializeMarket starts from its bootstrap volume and price, so the first
		// cleared trade is blended with them rather than replacing them.
		marketPrice.put(index, totalPrice / totalUsage);
	}
	
	/**
	 * Estimate overall mean market price over all known timeslots
	 */
	private void estimateMeanMarketPrice() {
		double totalUsage = 0.0;
		double totalValue = 0.0;
		for(Integer i:marketMWh.keySet()) {
			totalUsage += marketMWh.get(i);
			totalValue += marketPrice.get(i) * marketMWh.get(i);
		}
		// With no market data, both sums are zero and the result is NaN. The mean weights every
		// slot's price by its volume.
		meanMarketPrice = totalValue / totalUsage;
	}
	
	/**
	 * Return the buy price for that timeslot
	 *
	 * @param index
	 * @return
	 */
	public double getMarketPrice(int index) {
		if(!marketPrice.containsKey(index))
			return 0.0;
		else
			return marketPrice.get(index);
	}
	
	/**
	 * add current Usage
	 * @param index
	 * @param kWh
	 */
	public void addCurrentUsage(int index, double kWh) {
		// Overwrites both the last-timeslot figure and the entry for this index, and does not add
		// to them.
		setCurrentUsage(kWh);
		totalUsagePerTimeslot.put(index, kWh);
	}
	
	/**
	 * add current Balance
	 * @param index
	 * @param kWh
	 */
	public void addBalance(int index, double kWh) {
		balancePerTimeslot.put(index, kWh);
	}
	
	/**
	 * Create Broker's Customer Record Profile
	 * @param customer
	 */
	public CustomerRecord  createRecord(CustomerInfo customer) {
		CustomerRecord result = new CustomerRecord(customer);
		this.myCustomerRecordProfiles.put(customer, result);
		return result;
	}

	/**
	 * Create History Customer Record Profile
	 * @param customer
	 */
	public void createHistoryRecord(CustomerInfo customer, double[] usage) {
		// A second call for the same customer keeps the first record and ignores the new usage
		// array. This also keeps customersPerPowerType free of duplicates.
		CustomerRecord result = this.historyCustomerRecordProfiles.get(customer);
		if(result != null) {
			log.info("Exists " + customer.toString());
			log.debug(result.getCustomerInfo().toString() + " " + result.getCustomerInfo().getPowerType().toString());
			log.debug("Customer " + customer.toString() + " of PowerType " + customer.getPowerType().toString() + " has history record " + result);
		}
		else {
			result = new CustomerRecord(customer, usage);
			this.historyCustomerRecordProfiles.put(customer, result);
			//store customers per powertype
			if(customersPerPowerType.containsKey(customer.getPowerType())) {
				customersPerPowerType.get(customer.getPowerType()).add(customer);
			}
			else {
				ArrayList<CustomerInfo> temp = new ArrayList<CustomerInfo>();
				temp.add(customer);
				customersPerPowerType.put(customer.getPowerType(), temp);
			}
			log.debug("New Record for customer " + result.getCustomerInfo().getName()+ " PowerType " + result.getCustomerInfo().getPowerType().toString());
			// customers must have been set by setCustomers first, or this log line throws a
			// NullPointerException.
			log.debug("Number of customers:" + customers.size() + " Number of Records:" + this.historyCustomerRecordProfiles.size());
		}
	}
	
	
	/**
	 * add a competitor TariffSpecification
	 *
	 * @param spec
	 */
	public void addCompetingTariff(TariffSpecification spec) {
		if (this.competingTariffsPerPowerType.containsKey(spec.getPowerType()))
			this.competingTariffsPerPowerType.get(spec.getPowerType()).add(spec);
		else {
			ArrayList<TariffSpecification> result = new ArrayList<TariffSpecification>();
			result.add(spec);
			this.competingTariffsPerPowerType.put(spec.getPowerType(), result);
		}
		// A local Tariff is built and marked ACTIVE apart from tariffRepo. getTariffList returns
		// these objects.
		Tariff tariff = new Tariff(spec);
		tariff.init();
		tariff.setState(Tariff.State.ACTIVE);
		this.competingTariffsPerSpec.put(spec, tariff);
	}
	
	/**
	 * add my TariffSpecification
	 *
	 * @param spec
	 */
	public void addMyTariff(TariffSpecification spec) {
		if (this.myTariffsPerPowerType.containsKey(spec.getPowerType()))
			this.myTariffsPerPowerType.get(spec.getPowerType()).add(spec);
		else {
			ArrayList<TariffSpecification> result = new ArrayList<TariffSpecification>();
			result.add(spec);
			this.myTariffsPerPowerType.put(spec.getPowerType(), result);
		}
		// As for competitors, this Tariff object lives only in this service's maps.
		Tariff tariff = new Tariff(spec);
		tariff.init();
		tariff.setState(Tariff.State.ACTIVE);
		this.myTariffsPerSpec.put(spec, tariff);
	}
	
	/**
	 * Revoke Tariff of mine
	 * @param spec
	 */
	public void revokeMyTariff(TariffSpecification spec) {
		System.out.println("Revoking a tariff");
		System.out.println("Spec of revoking tariff:" + spec.toString());
		// The spec is recorded as revoked before its per-tariff data is removed, so
		// addProductionConsumption ignores any later transactions for it.
		this.revoked.add(spec);
		// Throws a NullPointerException if no tariff of this power type was ever added through
		// addMyTariff.
		this.myTariffsPerPowerType.get(spec.getPowerType()).remove(spec);
		this.customersPerTariff.remove(spec);
		this.subscribedPopulationPerTariff.remove(spec);
		this.usagePerTariff.remove(spec);
		this.chargePerTariff.remove(spec);
		this.myTariffsPerSpec.remove(spec);
		// Uses the repository's Tariff, not the local copy kept in myTariffsPerSpec. The
		// repository must hold this id, or setState throws.
		Tariff tariff = this.tariffRepo.findTariffById(spec.getId());
		tariff.setState(Tariff.State.KILLED);
	}
	
	/**
	 * Revoke Tariff of competitor
	 * @param spec
	 */
	public void revokeCompetingTariff(TariffSpecification spec) {
		// The spec's power type must already have a list from addCompetingTariff, or this throws.
		this.competingTariffsPerPowerType.get(spec.getPowerType()).remove(spec);
		this.competingTariffsPerSpec.remove(spec);
		Tariff tariff = this.tariffRepo.findTariffById(spec.getId());
		tariff.setState(Tariff.State.KILLED);
	}
	
	/**
	 * Add Customer to my customers per Tariff
	 * @param customer
	 * @param spec
	 * @param population
	 */
	public void addCustomerToTariff(CustomerInfo customer, TariffSpecification spec, int population) {
		//get customer record profile
		CustomerRecord record = this.getCustomerRecordPerCustomer(customer);
		log.debug("Record " + record);
		// Creates the broker-side record on first signup. Later calls reuse the same record, so
		// signups accumulate on it.
		if(record == null) {
			//the broker doesn't have a customer record for this customer yet, so create one
			record = this.createRecord(customer);
			log.debug("Record Created " + record.toString());
		}
		log.debug("SignUp For Me to " + record.toString());
		log.debug("Customer Info: " + customer.toString() + " tariff Specification: " + spec.toString());
		record.signup(population);
		//signUp/addCustomer
		ArrayList<CustomerInfo> result = customersPerTariff.get(spec);
		log.debug("Is in? " + this.customersPerTariff.containsKey(spec));
		log.debug("Result " + result);
		log.debug("Customer " + customer);
		if(result == null) {
			result = new ArrayList<CustomerInfo>();
			log.debug("New Result " + result);
		}
		// The customer is appended on every signup, so repeated signups by the same customer leave
		// duplicates in the list.
		result.add(customer);
		customersPerTariff.put(spec, result); 
		//customer signups a tariff, so must be added to the customer count subscribed to the tariff
		int pop = 0;
		log.debug("Is in? " + this.subscribedPopulationPerTariff.containsKey(spec));
		if(this.subscribedPopulationPerTariff.containsKey(spec)) {
			pop = this.subscribedPopulationPerTariff.get(spec);
		}
		log.debug("Before Pop: " + pop);
		log.debug("Population " + population);
		log.debug("Customer " + customer);
		pop += population;
		this.subscribedPopulationPerTariff.put(spec, pop);
		log.debug("After Pop: " + pop);
		//update my customer count
		log.debug("Previously on Tariff " + spec.toString() + ": " + myCustomersCount.get(customer));
		// Throws a NullPointerException if setCustomers never listed this customer, because the
		// Integer is null.
		int previous = myCustomersCount.get(customer);
		int total = previous + population;
		this.myCustomersCount.put(customer, total);
		log.debug("After on Tariff " + spec.toString() + ": " + myCustomersCount.get(customer));
	}
	
	/**
	 * Remove Customer from my customers per Tariff
	 * @param customer
	 * @param spec
	 * @param population
	 */
	public void removeCustomerFromTariff(CustomerInfo customer, TariffSpecification spec, int population) {
		//get customer record profile
		CustomerRecord record = this.getCustomerRecordPerCustomer(customer);
		log.debug("Record " + record);
		// The record must already exist, which means a prior addCustomerToTariff or createRecord.
		// A withdrawal from a customer with no record throws on toString.
		log.debug("Withdraw From Me from " + record.toString());
		log.debug("Customer Info: " + customer.toString() + " tariff Specification: " + spec.toString());
		record.withdraw(population);
		int pop = 0;
		if(this.subscribedPopulationPerTariff.containsKey(spec)) {
			pop = this.subscribedPopulationPerTariff.get(spec);
			log.debug("Before Pop: " + pop);
			log.debug("Population " + population);
			log.debug("Customer " + customer);
			// Only an existing entry is decremented, and the result is not clamped at zero. A
			// withdrawal for a spec with no entry changes nothing here.
			pop -= population;
			this.subscribedPopulationPerTariff.put(spec, pop);
			log.debug("After Pop: " + pop);
		}
		//update my customer count
		log.debug("Previously on Tariff " + spec.toString() + ": " + myCustomersCount.get(customer));
		// As in addCustomerToTariff, the customer must have been registered by setCustomers. The
		// count is not clamped and can go below zero.
		int previous = myCustomersCount.get(customer);
		int total = previous - population;
		this.myCustomersCount.put(customer, total);
		log.debug("After on Tariff " + spec.toString() + ": " + myCustomersCount.get(customer));
	}

	
	/**
	 * set production and consumption of a customer for this index at timeslot's close
	 * @param ttx
	 */
	public void addProductionConsumption(TariffTransaction ttx) {
		//get record
		CustomerRecord record = this.getCustomerRecordPerCustomer(ttx.getCustomerInfo());
		log.debug("Record " + record);
		int index = ttx.getPostedTimeslot().getSerialNumber();
		//estimated consumption or production
		record.produceConsume(index, ttx.getKWh());
		//add to the current production
		if(ttx.getTxType() == TariffTransaction.Type.PRODUCE)
			this.currentProduction += ttx.getKWh();
		//update usage
		double usage = 0.0;
		if(this.usagePerTariff.containsKey(ttx.getTariffSpec()))
			usage = this.usagePerTariff.get(ttx.getTariffSpec());
		// Usage and charge for revoked tariffs are not accumulated. revokeMyTariff deletes their
		// entries, and this check stops late transactions from re-creating them.
		if(!this.revoked.contains(ttx.getTariffSpec())) {
			log.debug("Before Usage: " + usage);
			log.debug("Usage " + ttx.getKWh());
			log.debug("Customer " + ttx.getCustomerInfo());
			usage += ttx.getKWh();
			this.usagePerTariff.put(ttx.getTariffSpec(), usage);
			log.debug("After Usage: " + usage);
		}
		//update charge
		double charge = 0.0;
		if(this.chargePerTariff.containsKey(ttx.getTariffSpec()))
			charge = this.chargePerTariff.get(ttx.getTariffSpec());
		if(!this.revoked.contains(ttx.getTariffSpec())) {
			log.debug("Before Charge: " + charge);
			log.debug("Charge " + ttx.getCharge());
			log.debug("Customer " + ttx.getCustomerInfo());
			charge += ttx.getCharge();
			this.chargePerTariff.put(ttx.getTariffSpec(), charge);
			log.debug("After Charge: " + charge);
		}
	}
	
	/**
	 * Store an order for its timeslot
	 * @param order
	 */
	public void addTimeslotOrder(Order order) {
			log.debug("New Order");
			int index = order.getTimeslot().getSerialNumber();
			List<Order> result = new ArrayList<Order>();
			// Orders for the same timeslot are appended in arrival order.
			if(this.timeslotOrders.containsKey(index)) {
				result = timeslotOrders.get(index);
			}
			result.add(order);
			this.timeslotOrders.put(index, result);
	}
	
	/**
	 * Add Market Transaction
	 * @param mt
	 */
	public void addMarketTransaction(MarketTransaction mt) {
		log.debug("Market Transaction!");
		int index = mt.getTimeslot().getSerialNumber();
		log.debug("Before Timeslot " + index + " : Load " + this.boughtMWh
				.get(index) + " Price " + this.boughtPrice.get(index));
		log.debug("New Timeslot " + index + " Load " + mt.getMWh() + " : Price " + (-mt.getPrice()));
		// The price is negated here too, so boughtPrice holds the opposite sign of
		// MarketTransaction.getPrice(). This matches how marketPrice is stored.
		estimateMyMarketTransactions(index, mt.getMWh(), -mt.getPrice());
		log.debug("Before Timeslot " + index + " : Load " + this.boughtMWh
				.get(index) + " Price " + this.boughtPrice.get(index));
	}
	
	/**
	 * Add ClearedTrade for each timeslot
	 * Estimate current market price
	 * @param ct
	 */
	public void addClearedTrade(ClearedTrade ct) {
		int index = ct.getTimeslot().getSerialNumber();
		// Each timeslot keeps every cleared trade received, in arrival order.
		// computeMarketStatistics reads them from here.
		if(!clearedTrades.containsKey(index)) {
			ArrayList<ClearedTrade> temp = new ArrayList<ClearedTrade>();
			clearedTrades.put(index, temp);
		}
		clearedTrades.get(index).add(ct);
		log.debug("Before Timeslot " + index + " : Load " + this.marketMWh
				.get(index) + " Price " + this.marketPrice.get(index));
		log.debug("New Timeslot " + index + " Load " + ct.getExecutionMWh() + " : Price " + (-ct.getExecutionPrice()));
		// The execution price is negated before averaging, so marketPrice holds the opposite sign
		// of ClearedTrade.getExecutionPrice(). Values stored by initializeMarket are taken as
		// given, without this flip.
		estimateMarketPrice(index, ct.getExecutionMWh(), -ct.getExecutionPrice());
		log.debug("Before Timeslot " + index + " : Load " + this.marketMWh
				.get(index) + " Price " + this.marketPrice.get(index));
	}
	
	@Override
	public void activate(int timeslotIndex) {
		log.debug("Timeslot " + timeslotIndex);
		estimateMeanMarketPrice();
		status(timeslotIndex);
	}
	

	/**
	 * Prints initial
	 * Properties and 
	 * Competition startup
	 */
	public void initStatus() {
		log.info("========================================");
		log.info("|              Competition             |");
		log.info("========================================");
		log.info("Bootstrap Duration " + bootstrapDuration);
		log.info("Competition Duration " + competitionDuration);
		log.info("Open Timeslots " + openTimeslots);
		log.info("Cash Balance " + cash);
		log.info("Brokers " + brokers.toString());
		log.info("Customers " + customers);
		
		log.info("========================================");
		log.info("|              Properties              |");
		log.info("========================================");
		
		log.info("Publication Fee " + publicationFee);
		log.info("Revocation Fee " + revocationFee);
		log.info("Seller Surplus Ratio " + sellerSurplusRatio);
		log.info("Default Clearing Price " + defaultClearingPrice);
		log.info("Default Margin " + defaultMargin);
		log.info("bank Interest " + bankInterest);
		log.info("Default Spot Price " + defaultSpotPrice);
		log.info("Settlement Process " + settlementProcess);
		log.info("Balancing Cost " + balancingCost);
		log.info("Distribution Fee " + distributionFee);
	}
	
	private void status(int index) {
		log.info("Timeslot: " + index);
		log.info("Cash: " + cash);
		log.info("Mean Market Price: " + this.meanMarketPrice);
		log.info("Previous Timeslot Usage: " + currentConsumption);
		log.info("Usage Per Timeslot: " + totalUsagePerTimeslot.toString());
		log.info("Balance Per Timeslot: " + balancePerTimeslot.toString());
		log.info("Bought MWh: " + boughtMWh.toString());
		log.info("Bought Price: " + boughtPrice.toString());
		
		//print Customers by PowerTypes
		log.info("Customers By PowerTypes: " + this.customersPerPowerType.toString());
		
		//print all Customer Profiles
		log.info("History Customer Profiles: " + this.historyCustomerRecordProfiles.toString());
		
		//print my Customer Profiles
		log.info("Customer Profiles: " + this.myCustomerRecordProfiles.toString());
		
		//print Customer Subscriptions
		log.info("Customer Subscriptions: " + this.customersPerTariff.toString());
		
		//print all Customers Count
		log.info("Count of All Customers: " + this.allCustomersCount.toString());
		
		//print my Customers Count
		log.info("Count of My Customers: " + this.myCustomersCount.toString());
		
		//print Timeslot Orders
		log.info("Timeslot Orders: " + this.timeslotOrders.toString());
		
		//print Competing Tariffs Per PowerType
		log.info("Competing Tariffs Per PowerType: " + this.competingTariffsPerPowerType.toString());
		
		//print my Tariffs Per PowerType
		log.info("My Tariffs Per PowerType: " + this.myTariffsPerPowerType.toString());
		
		//print CustomerInfo Per Tariff
		log.info("CustomerInfo Per Tariff: " + this.customersPerTariff.toString());
		
		//print Population Per Tariff
		log.info("Population Per Tariff: " + this.subscribedPopulationPerTariff.toString()); 
		
		//print usage per Tariff
		log.info("Usage Per Tariff: " + this.usagePerTariff.toString());
		
		//print charge per Tariff
		log.info("Charge Per Tariff: " + this.chargePerTariff.toString());

		//print revoked tariffs
		log.info("Revoked: " +  this.revoked.toString());
	}
	
	public HashMap<CustomerInfo, double[]> getBootstrapMeanConsumption() {
		HashMap<CustomerInfo, double[]> result = new HashMap<CustomerInfo, double[]>();
		for(CustomerInfo customer: this.historyCustomerRecordProfiles.keySet()) {
			result.put(customer, this.historyCustomerRecordProfiles.get(customer).getMeanUsageByHour(14));
		}
		return result;
	}
	
	
	public List<Tariff> getTariffList(PowerType pt, boolean mine) {
		List<Tariff> result = new ArrayList<Tariff>();
		Map<PowerType, List<TariffSpecification>> specsPerPowerType = null;
		Map<TariffSpecification,Tariff> tariffsPerSpec = null;
		if(mine) {
			specsPerPowerType = myTariffsPerPowerType;
			tariffsPerSpec = myTariffsPerSpec;
		}
		else {
			specsPerPowerType = competingTariffsPerPowerType;
			tariffsPerSpec = competingTariffsPerSpec;
		}
		// A consumption request merges plain and interruptible consumption tariffs. Any other
		// power type matches its own key only.
		if(pt.isConsumption()) {
			if(specsPerPowerType.containsKey(PowerType.CONSUMPTION)) {
				for(TariffSpecification sp:specsPerPowerType.get(PowerType.CONSUMPTION)) {
					result.add(tariffsPerSpec.get(sp));
				}
			}
			if(specsPerPowerType.containsKey(PowerType.INTERRUPTIBLE_CONSUMPTION)) {
				for(TariffSpecification sp:specsPerPowerType.get(PowerType.INTERRUPTIBLE_CONSUMPTION)) {
					result.add(tariffsPerSpec.get(sp));
				}
			}
		}
		else {
			if(specsPerPowerType.containsKey(pt)) {
				for(TariffSpecification sp:specsPerPowerType.get(pt)) {
					result.add(tariffsPerSpec.get(sp));
				}
			}
		}
		return result;
	}
	
	public void addWeatherForecast(WeatherForecast forecast) {
		int index = forecast.getTimeslotIndex();
		for(WeatherForecastPrediction wfp:forecast.getPredictions()) {
			// A prediction is keyed by absolute timeslot: issue timeslot plus forecast offset. For
			// example, a forecast issued at 360 with offset 3 lands on 363. A later forecast for
			// the same slot overwrites the earlier one.
			int timeslot = index + wfp.getForecastTime();
			this.weatherForecasts.put(timeslot, wfp);
		}
	}
	
	public void addWeatherReport(WeatherReport report) {
		int index = report.getTimeslotIndex();
		// Reports are keyed by their own timeslot, and a repeated report for a slot replaces the
		// earlier one.
		this.weatherReports.put(index, report);
	}
	
	public ArrayList<double[]> computeMarketStatistics(int timeslotIndex) {
		ArrayList<double[]> result = new ArrayList<>();
		// Covers the 24 timeslots before timeslotIndex, with timeslotIndex itself excluded. For
		// example, 400 covers 376 to 399. It produces one five-value row per slot: mean, spread,
		// max, min and temperature.
		int start = timeslotIndex - Constants.HOURS_PER_DAY;
		for(int i= start ;i<timeslotIndex;i++) {
			double[] temp = new double[5];
			if(!clearedTrades.containsKey(i)) {
				// Slots without cleared trades report a spread of 0, and their max and min both
				// equal the single known price.
				System.out.println("index: " + i);
				if(marketPrice.containsKey(i)) {
					temp[0] = marketPrice.get(i);
				}
				else {
					// With no live or seeded price for the slot, it falls back to the bootstrap
					// entry at i % 24. For example, slot 385 uses key 1. If that key is also
					// absent, unboxing the null throws a NullPointerException.
					temp[0] = marketPrice.get(i % Constants.HOURS_PER_DAY);
				}
				temp[1] = 0.0;
				temp[2] = temp[0];
				temp[3] = temp[0];
			}
			else {
				ArrayList<Double> array = new ArrayList<Double>();
				for(ClearedTrade ct:clearedTrades.get(i)) {
					// Negated like the values stored in marketPrice, so every row has one sign.
					array.add(-ct.getExecutionPrice());
				}
				System.out.println("Values: " + array.toString());
				temp[0] = meanPrice(array);
				temp[1] = stdPrice(array, temp[0]);
				temp[2] = maxPrice(array);
				temp[3] = minPrice(array);
			}
			// A weather report must exist for every slot in the window. Otherwise get returns null
			// and the call throws a NullPointerException.
			temp[4] = weatherReports.get(i).getTemperature();
			result.add(temp);
			System.out.println("Index: " + i + " Mean: " + temp[0] + " Std: " + temp[1] + " Max: " + temp[2] + " Min: " + temp[3] + " Temp: " + temp[4]);
		}
		return result;
	}
	
	private double meanPrice(ArrayList<Double> array) {
		double result = 0.0;
		for(Double value:array) {
			result += value;
		}
		// An empty list gives 0 / 0 = NaN. computeMarketStatistics only calls this for slots that
		// already hold at least one trade.
		result /= array.size();
		return result;
	}
	
	private double stdPrice(ArrayList<Double> array, double mean) {
		double result = 0.0;
		for(Double value:array) {
			result += (mean - value) * (mean - value);
		}
		// The standard deviation: the square root of the mean squared deviation. For example,
		// prices 10 and 20 with mean 15 give sqrt((25 + 25) / 2) = 5.
		result = Math.sqrt(result / array.size());
		return result;
	}
	
	private double maxPrice(ArrayList<Double> array) {
		// Starting at negative infinity lets any real price replace it. An empty list would return
		// negative infinity unchanged.
		double result = Double.NEGATIVE_INFINITY;
		for(Double value:array) {
			result = Math.max(result, value);
		}
		return result;
	}
	
	private double minPrice(ArrayList<Double> array) {
		// Starting at positive infinity lets any real price replace it. An empty list would return
		// positive infinity unchanged.
		double result = Double.POSITIVE_INFINITY;
		for(Double value:array) {
			result = Math.min(result, value);
		}
		return result;
	}
}
