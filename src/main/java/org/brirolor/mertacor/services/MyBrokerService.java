/*
 * Collects the broker's per-round state and, on every sixth timeslot, hands tariff publishing to
 * the fuzzy strategy. process copies its arguments into fields and rebuilds the consumption,
 * interruptible and production specification lists from the map of own tariffs. When the timeslot
 * modulo 6 equals 4 it returns whatever FuzzyUpdateStrategyService.run produces, and otherwise a
 * new empty list. initialize must run before process, since process clears the lists that
 * initialize creates.
 */
package org.brirolor.mertacor.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MyBrokerService implements Initializable {
    //references
    @Autowired
    private AgentStrategyService agentStrategyService;
    
    @Autowired
    private FuzzyUpdateStrategyService fuzzyUpdateStrategyService;
    
    @Autowired
    private EnergyPredictionService energyPredictionService;
    
	private List<TariffSpecification> tariffSpecListCons;
	private List<TariffSpecification> tariffSpecListProd;
	private int timeslot;
	private int MyConsumers;
	private int MyProducers;
	private int TotalConsumers;
	private int TotalProducers;
	private double mymoney;
	private Map<TariffSpecification, ArrayList<CustomerInfo>> customersPerTariff;
	private Map<PowerType, List<TariffSpecification>> myTariffsPerPowerType;
	private int totalBrokers;
	private double myConsRisk;
	private double myProdRisk;
	private int MyIntConsumers;
	private int TotalIntConsumers;
	private List<TariffSpecification> tariffSpecListIntCons;
	
    @Override
    public void initialize(BrokerContext broker) {
    	tariffSpecListCons = new ArrayList<TariffSpecification>();
    	tariffSpecListIntCons = new ArrayList<TariffSpecification>();
    	tariffSpecListProd = new ArrayList<TariffSpecification>();
    	MyConsumers = 0;
    }
    
    public List<TariffSpecification> process(int i, int brokCons, int brokIntCons, int brokProd, int consPopu,
    		int consIntPopu, int prodPopu,int totBrok, Map<TariffSpecification, ArrayList<CustomerInfo>> custPerTar, 
    		Map<PowerType, List<TariffSpecification>> myTarPerPowerType, double cash, HashMap<PowerType, List<Tariff>> compTariffs, 
    		HashMap<PowerType, List<Tariff>> myTariffs,OptimalTariffManager optimalTariffManager,Map<TariffSpecification,Double> charPerTar)
    {
    	timeslot = i;
    	MyConsumers = brokCons;
    	MyIntConsumers = brokIntCons;
    	MyProducers = brokProd;
    	TotalConsumers = consPopu;
    	TotalIntConsumers = consIntPopu;
    	TotalProducers = prodPopu;
    	mymoney = cash;
    	totalBrokers = totBrok;
    	customersPerTariff = custPerTar;
    	myTariffsPerPowerType = myTarPerPowerType;
    	// Cleared and rebuilt on each call, so the lists reflect only the map passed this time. A
    	// type with no entry in the map leaves its list empty.
    	tariffSpecListCons.clear();
    	tariffSpecListIntCons.clear();
    	tariffSpecListProd.clear();
    	if(myTariffsPerPowerType.get(PowerType.CONSUMPTION) != null)
    		tariffSpecListCons.addAll(myTariffsPerPowerType.get(PowerType.CONSUMPTION));
    	
    	if(myTariffsPerPowerType.get(PowerType.INTERRUPTIBLE_CONSUMPTION) != null)
    		{
    		// An interruptible spec that equals one already in the consumption list is skipped, so
    		// a spec listed under both types appears only in the consumption list.
    		for (TariffSpecification tariff : myTariffsPerPowerType.get(PowerType.INTERRUPTIBLE_CONSUMPTION)) {
    		    if (!tariffSpecListCons.contains(tariff)) {
    		        tariffSpecListIntCons.add(tariff);
    		    }
    		}
    	
    	
    	}
    	if(myTariffsPerPowerType.get(PowerType.PRODUCTION) != null)
    		tariffSpecListProd.addAll(myTariffsPerPowerType.get(PowerType.PRODUCTION));
    	
    	// Fires for timeslots 4, 10, 16 and so on. Timeslot 5 returns an empty list, and a
    	// negative index never matches because Java's % keeps the sign.
    	if(timeslot % 6 == 4)
    	{
    		// The counts, cash and tariff maps are passed to run unchanged.
    		return (fuzzyUpdateStrategyService.run(MyConsumers, MyIntConsumers, MyProducers, TotalConsumers,TotalIntConsumers, TotalProducers, mymoney,
    				totalBrokers,
    				compTariffs,myTariffs,optimalTariffManager));

    	}
    	return new ArrayList<TariffSpecification>();
    }
    
}
