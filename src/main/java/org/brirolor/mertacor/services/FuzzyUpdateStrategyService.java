/*
 * Decides, for each power type the broker already has tariffs for, whether to publish a new tariff
 * specification this round. run copies the population counts into fields, classifies the broker's
 * share of each customer group as "FEW" or "MANY" by testing a random draw against a fuzzy "few"
 * membership value, and advances a static counter for that type. A new specification is produced
 * only when the counter reaches 3 (FEW) or 7 (MANY). generateTariff first sets the shared Global
 * particle limits for the class and type, then asks the OptimalTariffManager passed to run for the
 * specification. evaluateCustomers reads the total and totalBrokers fields, so it gives meaningful
 * results only after run has set them.
 */
package org.brirolor.mertacor.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.mertacor.swarm.Global;
import org.springframework.stereotype.Service;

@Service
class FuzzyUpdateStrategyService {
	private String consumers;
	private String intconsumers;
	private String producers;
	private int totalBrokers;
	private int MyConsumers;
	private int	MyIntConsumers;
	private int MyProducers;
	private int TotalConsumers;
	private int TotalIntConsumers;
	private int TotalProducers;
	private OptimalTariffManager optimalTariffManager;
	private HashMap<PowerType, List<Tariff>> compTariffs;
	private HashMap<PowerType, List<Tariff>> myTariffs;
	/**
	 * Static, so one count per power type is shared by every instance of this service.
	 */
	private static int riskCountCon = 0;
	private static int riskCountIntCon = 0;
	private static int riskCountProd = 0;
	private Random generator;
	private Global global = Global.getGlobalInstance();


	FuzzyUpdateStrategyService(){}

	List<TariffSpecification> run(int brokCons, int brokIntCons, int brokProd, 
			int consPopu,int consIntPopu,int prodPopu,double cash, 
			int totBrok,
			HashMap<PowerType, List<Tariff>> compTariffs,HashMap<PowerType, 
			List<Tariff>> myTariffs,
			OptimalTariffManager optimalTariffManager)
	{
		// Counters are static, so their values carry over between instances and calls; the
		// consumption and production counters are reset once they exceed 10 and the
		// interruptible one once it exceeds 20.
		if(riskCountCon > 10)
			riskCountCon = 0;
		if(riskCountIntCon > 20)
			riskCountIntCon = 0;
		if(riskCountProd > 10)
			riskCountProd = 0;
		// Stored in fields so that evaluateCustomers and generateTariff can read them without
		// taking them as parameters.
		MyConsumers = brokCons;
		MyIntConsumers = brokIntCons;
		MyProducers = brokProd;
		TotalConsumers = consPopu;
		TotalIntConsumers = consIntPopu;
		TotalProducers = prodPopu;
		totalBrokers = totBrok;
		this.optimalTariffManager = optimalTariffManager;

		this.compTariffs = compTariffs;
		this.myTariffs = myTariffs;

		List<TariffSpecification> tariffs = new ArrayList<TariffSpecification>();
		// Each evaluation makes a fresh random draw, so the same counts can come out FEW in one
		// round and MANY in the next.
		consumers = evaluateCustomers(MyConsumers, PowerType.CONSUMPTION);
		intconsumers = evaluateCustomers(MyIntConsumers, PowerType.INTERRUPTIBLE_CONSUMPTION);
		producers = evaluateCustomers(MyProducers, PowerType.PRODUCTION);




		if(myTariffs.containsKey(PowerType.CONSUMPTION))
		{
			System.out.println("I have: "+consumers+ " Consumers");
			// The counter is shared by both branches. FEW generates only when it equals exactly 3,
			// so a counter already above 3 keeps rising until MANY meets 7 or the reset at the top
			// of run clears it.
			if(consumers.equals("FEW"))
			{
				if(riskCountCon == 3)
				{
					TariffSpecification spec = generateTariff(consumers,PowerType.CONSUMPTION);
					tariffs.add(spec);
					riskCountCon = 0;
				}
				else
					riskCountCon++;
			}
			else
			{
				System.out.println("Risk Counter - Consumption: "+riskCountCon);
				if(riskCountCon == 7)
				{
					TariffSpecification spec = generateTariff(consumers,PowerType.CONSUMPTION);
					tariffs.add(spec);
					riskCountCon = 0;
				}
				else
					riskCountCon++;
			}
		}
		// Follows the same trigger scheme as consumption, but the reset at the top of run clears
		// this counter only once it passes 20.
		if(myTariffs.containsKey(PowerType.INTERRUPTIBLE_CONSUMPTION))
		{
			System.out.println("I have: "+intconsumers+ " Int Consumers");
			if(intconsumers.equals("FEW"))
			{
				System.out.println("Risk Counter - Int Consumption: "+riskCountIntCon);
				if(riskCountIntCon == 3)
				{
					TariffSpecification spec = generateTariff(intconsumers,PowerType.INTERRUPTIBLE_CONSUMPTION);
					tariffs.add(spec);
					riskCountIntCon = 0;
				}
				else
					riskCountIntCon++;

			}
			else
			{
				System.out.println("Risk Counter - Int Consumption: "+riskCountIntCon);
				if(riskCountIntCon == 7)
				{
					TariffSpecification spec = generateTariff(intconsumers,PowerType.INTERRUPTIBLE_CONSUMPTION);
					tariffs.add(spec);
					riskCountIntCon = 0;
				}
				else
					riskCountIntCon++;
			}

		}
		if(myTariffs.containsKey(PowerType.PRODUCTION))
		{
			System.out.println("I have: "+producers+ " Producers");
			if(producers.equals("FEW"))
			{
				System.out.println("Risk Counter - Production: "+riskCountProd);
				if(riskCountProd == 3)
				{
					TariffSpecification spec = generateTariff(producers,PowerType.PRODUCTION);
					tariffs.add(spec);
					riskCountProd = 0;
				}
				else
					riskCountProd++;
			}
			else
			{
				System.out.println("Risk Counter - Production: "+riskCountProd);
				if(riskCountProd == 7)
				{
					TariffSpecification spec = generateTariff(producers,PowerType.PRODUCTION);
					tariffs.add(spec);
					riskCountProd = 0;
				}
				else
					riskCountProd++;
			}
		}

		// Holds at most one specification per power type, so never more than three, and is empty
		// when no counter hit its trigger this round.
		return tariffs;

	}
	/**
	 * The Global limits are set before getTariff runs the optimisation. The competitor list for pt
	 * is null if compTariffs has no entry for it, and myTariffs is known to contain pt because run
	 * checked the key.
	 */
	private TariffSpecification generateTariff(String customers, PowerType pt)
	{

		global.setParticleLimits(customers, pt);	

		TariffSpecification spec = optimalTariffManager.getTariff(pt,compTariffs.get(pt),myTariffs.get(pt));
		return spec;
	}




	/**
	 * Splits the type's population evenly across brokers using integer division, which throws
	 * ArithmeticException when totalBrokers is 0. Example: 100 consumers and 4 brokers give a
	 * share of 25, so "few" is 1 up to 25 and falls to 0 at 75. For x = 50 this gives
	 * (75-50)/(75-25) = 0.5.
	 */
	String evaluateCustomers(int x, PowerType powertype)
	{
		HalfTrapezoidalFuzzyNumber few, many;
		if(powertype == PowerType.CONSUMPTION)
		{
			few = new HalfTrapezoidalFuzzyNumber( (((TotalConsumers)*1)/totalBrokers), (TotalConsumers - (((TotalConsumers)*1)/totalBrokers)), false);
			many = new HalfTrapezoidalFuzzyNumber( (TotalConsumers - ((TotalConsumers*1)/totalBrokers)  ), ((TotalConsumers*1)/totalBrokers ), true);
		}
		else if(powertype == PowerType.INTERRUPTIBLE_CONSUMPTION)
		{
			few = new HalfTrapezoidalFuzzyNumber( (((TotalIntConsumers)*1)/totalBrokers), (TotalIntConsumers - (((TotalIntConsumers)*1)/totalBrokers)), false);
			many = new HalfTrapezoidalFuzzyNumber( (TotalIntConsumers - ((TotalIntConsumers*1)/totalBrokers)  ), ((TotalIntConsumers*1)/totalBrokers ), true);
		}
		else
		{
			few = new HalfTrapezoidalFuzzyNumber( (((TotalProducers)*1)/totalBrokers), (TotalProducers - (((TotalProducers)*1)/totalBrokers)), false);
			many = new HalfTrapezoidalFuzzyNumber( (TotalProducers - ((TotalProducers*1)/totalBrokers)  ), ((TotalProducers*1)/totalBrokers ), true);
		}
		return decideCustomers(few.getValue(x), many.getValue(x));
	}

	/**
	 * nextDouble lies in [0,1), so FEW is chosen with probability equal to the few membership
	 * value. A value of 1 always gives FEW, and 0.5 gives FEW about half the time.
	 */
	String decideCustomers(double few, double many)
	{
		generator = new Random();
		double number = generator.nextDouble();

		if(number <= few)
			return "FEW";
		else
			return "MANY";
	}




	/**
	 * Membership is 0 below a1, rises linearly to 1 at a2, stays 1 up to a3, and falls back to 0
	 * at a4. For (0,10,20,30), x = 5 and x = 25 both give 0.5. Equal a1 and a2 with x equal to
	 * them yields 0/0, which is NaN.
	 */
	class TrapezoidalFuzzyNumber
	{
		private double a1, a2, a3, a4;

		public TrapezoidalFuzzyNumber(double left, double leftcenter, double rightcenter, double right)
		{
			this.a1 = left;
			this.a2 = leftcenter;
			this.a3 = rightcenter;
			this.a4 = right;
		}

		public double getValue(double x)
		{
			if (x < a1)
				return 0;
			else if( x >= a1 && x <= a2)
				return ((x - a1) / (a2 - a1));
			else if( x >= a2 && x <= a3)
				return 1;
			else if( x >= a3 && x <= a4)
				return ((a4 - x) / (a4 - a3));
			else if( x > a4)
				return 0;
			else return 0;
		}
	}

	/**
	 * Gives a one-sided membership. When right-open it rises from 0 at e to 1 at c and stays 1
	 * above c. When left-open it is 1 up to c and falls to 0 at e.
	 */
	class HalfTrapezoidalFuzzyNumber
	{
		private double c;
		private double e;
		private boolean isRightOpen;

		public HalfTrapezoidalFuzzyNumber(double center, double edge, boolean isro)
		{
			c = center;
			e = edge;
			isRightOpen = isro;
		}

		public double getValue(double x)
		{
			if(isRightOpen)
			{
				// With c equal to e, x equal to both yields (0)/(0), which is NaN. Example: 100
				// consumers and 2 brokers make the "many" centre and edge both 50.
				if(x < e)
					return 0;
				else if(x >= e && x <= c)
					return ((x-e)/(c-e));
				else if(x >= c)
					return 1;
				else return 0;

			}
			else
			{
				// Checking x <= c first returns 1 when c equals e, so the left-open side never
				// divides by zero.
				if(x <= c)
					return 1;
				else if(x >= c && x <= e)
					return ((e-x)/(e-c));
				else if(x > e)
					return 0;
				else
					return 0;
			}
		}


	}
}
