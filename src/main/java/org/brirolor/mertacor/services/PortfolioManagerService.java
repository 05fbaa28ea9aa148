/*
 * Keeps this broker's tariff portfolio in step with the market. It registers for customer
 * bootstrap and tariff messages and forwards what they carry to DataCollectorService, sorting them
 * by whether the sending broker's username matches the managed broker's. activate runs once per
 * timeslot: at slot 360 it builds the OptimalTariffManager and publishes two starting tariffs, and
 * at any other slot it calls improveTariffs. improveTariffs predicts load, asks
 * FuzzyUpdateStrategyService for new tariffs, and revokes one old tariff of a power type that is
 * at its offer limit. initialize must run first, since it sets the broker context that every
 * handler and publish step uses.
 */
package org.brirolor.mertacor.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.TimeService;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.msg.TariffStatus;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.mertacor.interfaces.Activatable;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.brirolor.mertacor.interfaces.MarketManager;
import org.brirolor.mertacor.interfaces.PortfolioManager;
import org.brirolor.mertacor.swarm.Global;
import org.brirolor.mertacor.swarm.Swarm;
import org.brirolor.mertacor.utils.Constants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this as a service and fills the autowired repositories and services. The broker
 * context is set later, by initialize.
 */
@Service
public class PortfolioManagerService implements PortfolioManager, Initializable, Activatable {
	
	private static Logger log = Logger.getLogger(PortfolioManagerService.class);
	
	private BrokerContext broker; //broker that is managed
	
  	@Autowired
	private TimeslotRepo timeslotRepo; //Timeslot repository
	
  	@Autowired
	private TariffRepo tariffRepo; //Tariff repository
  	
  	@Autowired
	private CustomerRepo customerRepo; //Customer repository
	
  	@Autowired
	private MarketManager marketManager; //Market Manager
	
	@Autowired
	private TimeService timeService; //timeService

	@Autowired
	private DataCollectorService dataCollectorService; 

	@Autowired
	private EnergyPredictionService energyPredictionService;
	
	@Autowired
	private FuzzyUpdateStrategyService fuzzyUpdateStrategyService;
	
	/**
	 * Built once, at timeslot 360, from the bootstrap mean consumption, then handed to every fuzzy
	 * update run. It is null before that slot.
	 */
	private OptimalTariffManager optimalTariffManager;
	
	/**
	 * A shared singleton; createInitialTariffs records both starting specifications on it through
	 * setMyTariff.
	 */
	private Global global = Global.getGlobalInstance();
	
  /**
   * Called to initialize the PortfolioManager. Registers the handlers for
   * the messages this manager receives.
   */
	@Override
	public void initialize(BrokerContext brContext) {
		this.broker = brContext;
		
		// Each class listed matches one handleMessage overload below, and the manager is
		// registered once per class.
		List<Class<?>> messageTypes = Arrays.asList( 
			CustomerBootstrapData.class, TariffSpecification.class, TariffRevoke.class,
			TariffStatus.class, TariffTransaction.class);
		
		for (Class<?> clazz : messageTypes) {
			broker.registerMessageHandler(this, clazz);
		}
	}
	
	//handleMessage : Receiver methods
	public void handleMessage (CustomerBootstrapData cbd) {
		log.debug("Name " + cbd.getCustomerName());
		
		// The customer is found by name and power type, and its bootstrap net usage becomes the
		// first history record for that customer.
		CustomerInfo customer = customerRepo.findByNameAndPowerType(cbd.getCustomerName(), cbd.getPowerType());
		log.debug("New Customer " + customer.toString() + " " + cbd.getPowerType() + " " + cbd.getNetUsage());
		
		dataCollectorService.createHistoryRecord(customer, cbd.getNetUsage());
	}
	
	
	public void handleMessage (TariffSpecification tss){
		Broker theBroker = tss.getBroker();
		
				
		// Own specifications are only printed, because they were recorded in the data collector
		// when this class created them.
		if (broker.getBrokerUsername().equals(theBroker.getUsername())) {
			System.out.println("\n I handle a TariffSpecification");
		} else {
			//someone else has sent you this tariff
			dataCollectorService.addCompetingTariff(tss);
		
			// A specification from the default broker is also stored on Swarm as the default
			// tariff, on top of being tracked as a competing tariff.
			if (theBroker.getUsername().equals("default broker")){
				Swarm.setDefaultTariff(tss);
			}
		}
		
		
	}
	
	public void handleMessage (TariffRevoke rev){
		
		Broker theBroker = rev.getBroker();
		
		if (broker.getBrokerUsername().equals(theBroker.getUsername())) {
			System.out.println("I revoked a TariffSpecification "+ rev.getTariffId());
		
			// For an own revocation the spec is looked up only to print it; improveTariffs has
			// already removed it through revokeMyTariff before sending the revoke.
			TariffSpecification spec = tariffRepo.findTariffById(rev.getTariffId()).getTariffSpec();
			System.out.println("TariffSpec: "+ spec.toString());
		} else {
			System.out.println("Someone else revoked a TariffSpecification "+ rev.getTariffId());
			// A competitor revocation drops the spec from the tracked competing tariffs and sets
			// the repository Tariff's state to KILLED.
			TariffSpecification spec = tariffRepo.findTariffById(rev.getTariffId()).getTariffSpec();
			dataCollectorService.revokeCompetingTariff(spec);
			Tariff tariff = tariffRepo.findTariffById(rev.getTariffId());
			tariff.setState(Tariff.State.KILLED); //mark the tariff as Killed
		}
		
	}

	public void handleMessage (TariffTransaction ttx){
		TariffTransaction.Type txType = ttx.getTxType();
		// The timeslot serial is used only in the debug line.
		int index = ttx.getPostedTimeslot().getSerialNumber();
		log.debug("Tariff Transanction " + txType + " for Timeslot " + index);
		switch (txType) {
			// The customer count is passed along, so one transaction can sign up or withdraw
			// several customers of the same kind.
			case SIGNUP:
				//create new customers
				dataCollectorService.addCustomerToTariff(ttx.getCustomerInfo(), ttx.getTariffSpec(), ttx.getCustomerCount());
				break;
			case WITHDRAW:
				//destroy customers
				dataCollectorService.removeCustomerFromTariff(ttx.getCustomerInfo(), ttx.getTariffSpec(), ttx.getCustomerCount());
				break;
			//TODO: The following should be split because they hold current production(other than consumption) information 
			case PRODUCE: 
			case CONSUME:
				dataCollectorService.addProductionConsumption(ttx);
				break;
			case REVOKE:
				log.debug("Revoking Tariff "+ ttx.getTariffSpec());
				Broker theBroker = ttx.getBroker();
				System.out.println("Revoking Tariff "+ ttx.getTariffSpec());
				//own revoked tariffs are ignored here
				if (broker.getBrokerUsername().equals(theBroker.getUsername())) {
				}
				else {
				//remove competitor
				System.out.println("dataCollectorService.revokeCompetingTariff(ttx.getTariffSpec());" );
				// This is a second route for removing a competitor's spec, next to the
				// TariffRevoke handler; both pass the revoked spec to revokeCompetingTariff.
				dataCollectorService.revokeCompetingTariff(ttx.getTariffSpec());
				}
				break;
			default: break;
		}
	}

  /**
   * Main per-timeslot activation. 
   * The logic parts of the agent functionality is here... 
   */
	@Override
public void activate(int timeslotIndex) {
	System.out.println("Timeslot: "+timeslotIndex);
	// Slot 360 is the one-time start: the manager is built from bootstrap mean consumption, so
	// bootstrap records must have arrived by then. improveTariffs does not run in that slot. Every
	// other index, earlier ones included, goes to improveTariffs.
	if(timeslotIndex == 360)
	{	
		
		optimalTariffManager = new OptimalTariffManager(dataCollectorService.getBootstrapMeanConsumption(),broker.getBroker());
		createInitialTariffs();
		
		
	}
	else{
		improveTariffs();
	}
}

private void createInitialTariffs()
{
	// Dim picks the rate layout: 4 gives one flat rate of -0.45 for all hours, and 5 gives three
	// time-of-day rates. With Dim set to 4, each spec gets the flat rate.
	int Dim = 4;
	TariffSpecification sp1 = new TariffSpecification(broker.getBroker(), PowerType.CONSUMPTION);
	// 24 × 3600 seconds per day times 10,000 gives 864,000,000 milliseconds.
	sp1.withMinDuration(24*3600*10000l).withSignupPayment(-10).withEarlyWithdrawPayment(-10).withPeriodicPayment(-0.07); //10 days
	if(Dim == 4)
	{
		Rate rate1 = new Rate().withValue(-0.45);
		sp1.addRate(rate1);
	}
	if(Dim == 5)
	{
		Rate rate1 = new Rate().withValue(-0.1).withDailyBegin(8).withDailyEnd(22);
		sp1.addRate(rate1);
		Rate rate2 = new Rate().withValue(-0.09).withDailyBegin(0).withDailyEnd(8);
		sp1.addRate(rate2);
		Rate rate3 = new Rate().withValue(-0.09).withDailyBegin(22).withDailyEnd(23);
		sp1.addRate(rate3);
	}
	// The spec is stored in the repository and the data collector before it is sent, so the echoed
	// TariffSpecification and later improveTariffs runs find it as an own tariff.
	tariffRepo.addSpecification(sp1);
	dataCollectorService.addMyTariff(sp1);
	broker.sendMessage(sp1);
	global.setMyTariff(sp1);
	
	// The interruptible consumption spec uses the same duration, payments and rates as the
	// consumption spec.
	TariffSpecification sp2 = new TariffSpecification(broker.getBroker(), PowerType.INTERRUPTIBLE_CONSUMPTION);
	sp2.withMinDuration(24*3600*10000l).withSignupPayment(-10).withEarlyWithdrawPayment(-10)
		.withPeriodicPayment(-0.07);
	if(Dim == 4)
	{
		Rate rate1 = new Rate().withValue(-0.45);
		sp2.addRate(rate1);
	}
	if(Dim == 5)
	{
		Rate rate1 = new Rate().withValue(-0.1).withDailyBegin(8).withDailyEnd(22);
		sp2.addRate(rate1);
		Rate rate2 = new Rate().withValue(-0.09).withDailyBegin(0).withDailyEnd(8);
		sp2.addRate(rate2);
		Rate rate3 = new Rate().withValue(-0.09).withDailyBegin(22).withDailyEnd(0);
		sp2.addRate(rate3);
	}
	tariffRepo.addSpecification(sp2);
	dataCollectorService.addMyTariff(sp2);
	broker.sendMessage(sp2);
	global.setMyTariff(sp2);

}

private void improveTariffs()
{
	//Improve Tariffs
	int timeslotIndex = timeslotRepo.currentTimeslot().getSerialNumber();
	
	Instant current = timeslotRepo.currentTimeslot().getEndInstant();
	
	int myConsumers = dataCollectorService.getMyConsumers();
	int myIntConsumers = dataCollectorService.getMyIntConsumers();
	int myProducers = dataCollectorService.getMyProducers();
	
	int allConsumers = dataCollectorService.getAllConsumers();
	int allIntConsumers = dataCollectorService.getAllIntConsumers();
	int allProducers = dataCollectorService.getAllProducers();
	
	int numberOfBrokers = dataCollectorService.getNumberOfBrokers();
	
	Map<PowerType, List<TariffSpecification>>myTariffsPerPowerType = dataCollectorService.getMyTariffsPerPowerType();
	
	
	double cash = dataCollectorService.getCash();
	
	double currentConsumption = dataCollectorService.getCurrentConsumption();
	double currentProduction = dataCollectorService.getCurrentProduction();
	
	// Predictions are stored two slots ahead; at slot 400 they are saved under 402.
	double predictedLoad = energyPredictionService.predictLoad(currentConsumption);
	double predictedProducerLoad = energyPredictionService.predictProducerLoad(currentProduction);
	
	dataCollectorService.setPredictedEnergy(timeslotIndex+2, predictedLoad);
	dataCollectorService.setPredictedProducedEnergy(timeslotIndex+2, predictedProducerLoad);
	
	
	// Production is zeroed after it has been used for the prediction, so the next slot's total
	// starts fresh. Consumption is not reset here.
	dataCollectorService.setCurrentProduction(0.0);
	
	
	HashMap<PowerType, List<Tariff>> compTariffs = new HashMap<PowerType, List<Tariff>>();
	HashMap<PowerType, List<Tariff>> myTariffs = new HashMap<PowerType, List<Tariff>>();
	HashMap<PowerType, Integer> maxOffers = new HashMap<PowerType, Integer>(); 
	
	
	// Only power types that already have own tariffs get entries, each with the limit
	// Constants.NUMBER_OF_TARIFFS. The false and true lists fill compTariffs and myTariffs
	// respectively.
	for (PowerType pt : myTariffsPerPowerType.keySet() ) {
		maxOffers.put(pt, Constants.NUMBER_OF_TARIFFS);

    	compTariffs.put(pt, dataCollectorService.getTariffList(pt, false)); 
    	myTariffs.put(pt, dataCollectorService.getTariffList(pt, true));
    	
    }
	
	List<TariffSpecification> newTariffs = null;
    //new tariffs are computed every sixth timeslot
    if((timeslotIndex%6==4))
    {
    	// The test passes at slots 364, 370, 376 and so on. At any other slot newTariffs stays
    	// null and the publishing block below is skipped.
    	newTariffs = fuzzyUpdateStrategyService.run(myConsumers, myIntConsumers, myProducers,
    																			allConsumers, allIntConsumers, allProducers,
    																			cash, numberOfBrokers,
    																			compTariffs, myTariffs, 
    																			optimalTariffManager);
    }
      
    
	
    if(newTariffs != null){
    	for(TariffSpecification newTariff: newTariffs){
    		
    		PowerType pt = newTariff.getPowerType();
    		
    		System.out.println("\n new "+pt.toString() + " tariff");
    		//when the offer limit is reached, revoke the cheapest tariff older than 12 hours
    		if(dataCollectorService.getMyTariffsPerPowerType(pt).size() >= maxOffers.get(pt)){
    			// minTariff starts as the first spec, so one spec is still revoked when none is
    			// older than 12 hours.
    			double minCost = Double.MAX_VALUE;
    			TariffSpecification minTariff = dataCollectorService.getMyTariffsPerPowerType(pt).get(0);
    			for (TariffSpecification sp : dataCollectorService.getMyTariffsPerPowerType(pt)){
    				
    					System.out.println("Spec:"+sp.toString());
    					Tariff tariff = dataCollectorService.getMyTariffsPerSpec(sp);
    					
    					Duration dur = new Duration(tariff.getOfferDate().getMillis(), current.getMillis());
    				
    					// Age is counted in whole hours by truncation; 12 h 59 min counts as 12.
    					long durInt = dur.getStandardHours();
    					System.out.println("durInt : " + durInt);
    					double cost = 0.0;
    					if (dataCollectorService.getChargePerTariff().containsKey(sp))
    					{
    						// Cost is the total charge divided by the age in hours: a charge of
    						// 240 over 48 hours gives 5.0. A spec with no charge entry costs 0, so
    						// it wins once it is past 12 hours.
    						cost = dataCollectorService.getChargePerTariff(sp)/durInt;
    					}
    					else
    					{
    						cost = 0.0;
    					}
    					
    					// The comparison is strict, so on equal costs the earlier spec in list
    					// order is kept.
    					if(cost < minCost && durInt > 12  ){
    						minCost = cost;
    						minTariff = sp;
    					}
    				
    				
    			}
    			
    			System.out.println("I have to revoke tariff: " +minTariff.toString()+"\n with cost: "+ minCost);
    			// The spec leaves the own records before the revoke is sent, so the echoed
    			// TariffRevoke reaches the own branch, which only prints.
    			dataCollectorService.revokeMyTariff(minTariff);
    			broker.sendMessage(new TariffRevoke(broker.getBroker(), minTariff.getId()));
    		}
    		
    		// The new spec is added after any revoke, so an own power type that is at its limit
    		// stays at that count.
    		tariffRepo.addSpecification(newTariff);
    		dataCollectorService.addMyTariff(newTariff);
    		broker.sendMessage(newTariff);
    	}
    	
    }
    
    System.out.println("\nTIMESLOT "+timeslotIndex);
	// This uses integer division: with 30 consumers and 4 brokers the share is 7, so "LOWER
	// PRICES" shows for 6 or fewer own consumers.
	System.out.println("(MyConsumers < TotalConsumers / totalBrokers) = " + (myConsumers < allConsumers / numberOfBrokers) + "  ==>  " + 
											(myConsumers < allConsumers / numberOfBrokers ?  "LOWER PRICES" : "RAISE PRICES"));
	System.out.println("Consumers: " + myConsumers + " out of " + allConsumers);
	System.out.println("IntConsumers: " + myIntConsumers + " out of " + allIntConsumers);
	System.out.println("Producers: " + myProducers + " out of " + allProducers);
	System.out.println("Cash: " + cash);
	System.out.println("Predicted energy: " + predictedLoad);
	System.out.println("Predicted produced energy: " + predictedProducerLoad);
	System.out.println("Current tariffs: "+
														" Cons -> " + (myTariffsPerPowerType.get(PowerType.CONSUMPTION)==null?0:myTariffsPerPowerType.get(PowerType.CONSUMPTION).size())  + 
														"  IntCons -> "  + (myTariffsPerPowerType.get(PowerType.INTERRUPTIBLE_CONSUMPTION)==null?0:myTariffsPerPowerType.get(PowerType.INTERRUPTIBLE_CONSUMPTION).size()) + 
														"  Prod -> "+ (myTariffsPerPowerType.get(PowerType.PRODUCTION)!=null?myTariffsPerPowerType.get(PowerType.PRODUCTION).size():0));
	System.out.println("Active Tariffs for Int Consumption: "+tariffRepo.findRecentActiveTariffs(Constants.NUMBER_OF_TARIFFS, PowerType.INTERRUPTIBLE_CONSUMPTION).size());
	System.out.println("========================================");
	System.out.println("=======END OF TIMESLOT =================");
	System.out.println("========================================");
	
	 /*******For GNUplot****************/
				try {
					 File info = new File("info.dat");
			         // The file is appended to when it already exists, so each slot adds one line
			         // of three space-separated counts across runs.
			         boolean append = info.isFile();
			         FileWriter fileWriter = new FileWriter(info, append);
			         fileWriter.write(myConsumers + " " +myIntConsumers+" "+myProducers+"\n");
			         fileWriter.close();
				}  
				catch (FileNotFoundException e) {
			            System.err.print("FileNotFound Exception\n");
			            e.printStackTrace(System.err);
			            // A failed write skips this slot's line; the game goes on.
			        }
			        catch (IOException ioe) {
			            System.err.print("IOException\n");
			            ioe.printStackTrace(System.err);
			        }
	
	System.gc();
	//TODO: Make the offer expire.
}

@Override
public double collectUsage(int index) {
	// Returns 0 for every index.
	return 0;
}

	
	
}
