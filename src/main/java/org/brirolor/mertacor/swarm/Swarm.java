/*
 * Runs a particle swarm search over tariff parameters for one power type. The constructor sums
 * exponentiated utilities of competing and own tariffs per customer into compCoeff. It then takes
 * the search box from Global, derives velocity limits, and scores ten random particles, keeping
 * the lowest score as the global best. getObjectiveFunction turns a position into a tariff through
 * posToSpec, estimates each customer's payments, weights them by an expected acceptance share and
 * sums the results. setDefaultTariff must run first for the relevant types, because the utility
 * estimate compares against the stored default.
 */
package org.brirolor.mertacor.swarm;

import java.util.HashMap;
import java.util.List;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;

public class Swarm {

	/**
	 * This map is static, so every Swarm shares one default tariff per power type. Only
	 * setDefaultTariff fills it.
	 */
	private static HashMap<PowerType, Tariff> defaultTariffs = new HashMap<>();
	/**
	 * Used as the base of the exponentials in the first tariff's logistic acceptance. compCoeff
	 * and the share formula use Math.exp.
	 */
	static final double EPSILON = 2.7;
	static final int PERCENTAGE = 100;
	double lambdaMax = 50.0;
	double rationality = .9;
	/**
	 * With these values LAMBDA is 50^0.9 - 1, about 32.8. A utility gain of 0.1 therefore
	 * multiplies a tariff's exponential weight by about e^3.3, roughly 27.
	 */
	double LAMBDA = Math.pow(lambdaMax, rationality) - 1.0;
	private TariffSpecification spec = null;
	Tariff tariff = null;
	Rate rate1 = null;
	Rate rate2 = null;
	Rate rate3 = null;
	/**
	 * This field is separate from Global's Dim. It must equal that Dim, because the bound arrays
	 * come from Global while the loops here and posToSpec index by this field.
	 */
	int Dim = 4;
	int numberParticles = 10;
	public int numberIterations = 100;

	public Particle[] particles;
	public double[] bestGlobalPosition = new double[Dim];
	public double bestGlobalFitness = Double.MAX_VALUE;

	public double[] minV = new double[Dim];
	public double[] maxV = new double[Dim];
	public double[] maxPos = new double[Dim];
	public double[] minPos = new double[Dim];

	public double w = 1.0;
	public double c1 = 1.49445;
	public double c2 = 1.49445;
	/**
	 * Each velocity limit is k times half the range: a range of 5.0 gives a limit of 0.75.
	 */
	double k = 0.3; // velocity limit factor

	Broker broker;
	PowerType pt;
	HashMap<CustomerInfo, double[]> usage = new HashMap<>();
	TariffEvaluationHelper tariffEvaluationHelper = null;
	HashMap<CustomerInfo, Double> compCoeff = new HashMap<>();
	/**
	 * firstTariff is true when no own tariffs were given. In that case acceptance comes from the
	 * logistic models rather than from compCoeff.
	 */
	boolean firstTariff;
	
	//Global class that holds the tariff limits for the Swarm Algorithm
	private Global global = Global.getGlobalInstance();

	public Swarm(HashMap<CustomerInfo, double[]> usage, Broker broker,
			PowerType pt, List<Tariff> competingTariffs,
			List<Tariff> myTariffs, TariffEvaluationHelper tariffEvaluationHelper) {
		super();
		this.usage = usage;
		this.broker = broker;
		this.pt = pt;
		firstTariff = true;
		compCoeff.clear();
		this.tariffEvaluationHelper = tariffEvaluationHelper;

		// calculate competition coefficient
		if (competingTariffs != null) {
			System.out.println("Competing Tariffs size: " + competingTariffs.size());
			// competition for each customer
			for (CustomerInfo cust : usage.keySet()) {
				// Production and interruptible customers count every tariff in the list, while
				// plain consumption customers count only CONSUMPTION tariffs. Customers of any
				// other type add nothing, so their coefficient is zero.
				double temp = 0;
				// for all competing tariffs
				for (int i = 0; i < competingTariffs.size(); i++) {
					// choose the appropriate tariff for every customer/powerType
					if (cust.getPowerType().isInterruptible()
							|| cust.getPowerType().isProduction()
							|| (cust.getPowerType().equals(
									PowerType.CONSUMPTION) && competingTariffs
									.get(i).getPowerType()
									.equals(PowerType.CONSUMPTION))) {
						double ut = utilitycostEstimation(competingTariffs.get(i),
								cust.getPopulation(), usage.get(cust));
						// Each counted tariff adds e^(LAMBDA*u). A tariff whose spec equals the
						// default has u = 0 and adds exactly 1.
						temp += Math.exp(LAMBDA * ut);
					}
				}
				double val = 0;
				if (compCoeff.containsKey(cust)) {
					val = compCoeff.get(cust);
				}
				// Adding to the existing entry lets the own-tariff pass below accumulate onto the
				// competing total instead of replacing it.
				compCoeff.put(cust, temp + val);
			}
		} else {
			System.out.println("\n Competing Tariffs' Map is Empty");

		}

		if (myTariffs != null) {
			System.out.println("My Tariffs size: " + myTariffs.size());
			// A non-null own list turns firstTariff off even when the list is empty.
			firstTariff = false;
			// calculate competition coefficient for our active tariffs
			for (CustomerInfo cust : usage.keySet()) {
				double temp = 0;
				for (int i = 0; i < myTariffs.size(); i++) {
					// choose the appropriate tariff for every customer/powerType
					if (cust.getPowerType().isInterruptible()
							|| cust.getPowerType().isProduction()
							|| (cust.getPowerType().equals(
									PowerType.CONSUMPTION) && myTariffs
									.get(i).getPowerType()
									.equals(PowerType.CONSUMPTION))) {
						double ut = utilitycostEstimation(myTariffs.get(i),
								cust.getPopulation(), usage.get(cust));
						temp += Math.exp(LAMBDA * ut);
					}
				}
				double val = 0;
				if (compCoeff.containsKey(cust)) {
					val = compCoeff.get(cust);
				}
				compCoeff.put(cust, temp + val);
			}
		} else {
			System.out.println("\n My Tariffs' Map is Empty");
			firstTariff = true;
		}
		
		maxPos = global.getMaxPos(pt);
		minPos = global.getMinPos(pt);

		particles = new Particle[numberParticles];
		for (int i = 0; i < Dim; i++) {
			// Velocity limits are symmetric, ±k × range / 2, for each dimension.
			maxV[i] = k * (maxPos[i] - minPos[i]) / 2;
			minV[i] = -maxV[i];
		}

		// initialize first iteration
		for (int i = 0; i < particles.length; i++) {
			// create a random position
			double[] randomPosition = new double[Dim];
			for (int j = 0; j < randomPosition.length; j++) {
				double lo = minPos[j];
				double hi = maxPos[j];
				// Draws each coordinate uniformly from [lo, hi) of the search box.
				randomPosition[j] = (hi - lo) * Math.random() + lo;
			}

			double fitness = getObjectiveFunction(randomPosition);
			double[] randomVelocity = new double[Dim];
			for (int j = 0; j < randomVelocity.length; j++) {
				// The initial velocity spans the full range width in either direction, wider than
				// the ±0.15 × range that maxV describes.
				double lo = -1 * Math.abs(maxPos[j] - minPos[j]);
				double hi = Math.abs(maxPos[j] - minPos[j]);
				randomVelocity[j] = (hi - lo) * Math.random() + lo;
			}
			// The random position also serves as the particle's personal best, and the same array
			// is passed for both.
			particles[i] = new Particle(randomPosition, fitness, randomVelocity,
					randomPosition, fitness);

			// has the global best changed?
			if (particles[i].fitness < bestGlobalFitness) {
				bestGlobalFitness = particles[i].fitness;
				bestGlobalPosition = particles[i].position;
			}
		}

	}

	/**
	 * Scores one position. Lower values are treated as better by the best-tracking in the
	 * constructor.
	 */
	public double getObjectiveFunction(double[] x) {

		double money;
		double accRate;
		// The first call builds the spec with a six-day minimum duration. Later calls reuse that
		// spec, overwrite its three payments and rebuild its rates before creating a new Tariff.
		if (spec == null) {
			spec = new TariffSpecification(broker, pt);
			spec.withMinDuration(518400000L); // six days in milliseconds
			spec.withSignupPayment(x[0]).withEarlyWithdrawPayment(x[1])
					.withPeriodicPayment(x[2]);
			posToSpec(x, pt, broker);
			tariff = new Tariff(spec);
			tariff.init();
		} else {
			spec.withSignupPayment(x[0]).withEarlyWithdrawPayment(x[1])
					.withPeriodicPayment(x[2]);
			spec.getRates().clear();
			posToSpec(x, pt, broker);
			tariff = new Tariff(spec);
			tariff.init();
		}

		double fitness = 0.0;
		for (CustomerInfo customer : usage.keySet()) {
			money = tariffCostEstimation(tariff, customer.getPopulation(),
					usage.get(customer));
			double utilityCost;
			// at first iteration use logistic regression coefficients
			if (firstTariff) {
				// initialize accRate
				accRate = getInitAccRate(customer, x);
				// The logistic output lies in (0, 1), or is exactly 1.0 for names matching neither
				// model, and is scaled here to a share from 0 to 100.
				accRate *= PERCENTAGE;
			} // after we apply our aggregate swarm algorithm
			else {
				utilityCost = utilitycostEstimation(tariff, customer.getPopulation(),
						usage.get(customer));
				// The share is this tariff's weight against the competition. With u = 0 and
				// compCoeff = 3 it is 100 × 1 / (3 + 1) = 25.
				double nom = PERCENTAGE * Math.exp(LAMBDA * utilityCost), 
						denom = compCoeff.get(customer)
						+ Math.exp(LAMBDA * utilityCost);
				// The cast truncates toward zero, so a share of 25.9 counts as 25.
				accRate = (int) (nom / denom);
			}
			// money is the negated cost estimate, so the fitness is a share-weighted sum of
			// negated costs over all customers.
			fitness += money * accRate;
		}
		// Rates are cleared and the tariff reference dropped so the next call starts from an empty
		// rate list.
		spec.getRates().clear();
		tariff = null;
		return fitness;
	}

	/**
	 * Adds the variable payment for the whole load to the fixed payments multiplied by the
	 * population, then returns the negated sum.
	 */
	double tariffCostEstimation(Tariff tariff, int population, double[] load) {
		double costVariable = 0.0; // variable tariff payments
		double costFixed = 0.0; // fixed tariff payments
		costVariable = estimateVariableTariffPayment(tariff, load);
		costFixed = estimateFixedTariffPayments(tariff) * population;
		double cost = costVariable + costFixed;
		return -cost;
	}

	double utilitycostEstimation(Tariff tariff, int population, double[] load) {
		// check for default tariff (utility is 0 in this case)
		if (tariff.getTariffSpec().equals(defaultTariffs.get(tariff.getPowerType()).getTariffSpec())) {
			return 0.0;
		}
		double costVariable = 0.0; // variable tariff payments
		double defaultCostVariable = 0.0; // variable tariff payments
		double costFixed = 0.0; // fixed tariff payments
		double defaultCostFixed = 0.0;
		costVariable = estimateVariableTariffPayment(tariff, load);
		defaultCostVariable = estimateVariableTariffPayment(
				defaultTariffs.get(tariff.getPowerType()), load);
		costFixed = estimateFixedTariffPayments(tariff) * population;
		double defaultCost = defaultCostVariable + defaultCostFixed;
		double cost = costVariable + costFixed;
		// Gives the relative saving against the default's variable cost. A default of 100 with a
		// cost of 80 gives 0.2, and for production the sign flip below makes it -0.2.
		double ndiff = (defaultCost - cost) / defaultCost;
		// in prod powerType the logic is reversed,
		// so the sign of ndiff is flipped
		if (tariff.getPowerType().isProduction()) {
			ndiff = -ndiff;
		}
		return ndiff;
	}

	double estimateFixedTariffPayments(Tariff tariff) {
		// assumed minimum commitment, in days
		double minDuration = tariff.getMinDuration()
				/ 8.64E07;
		// The day count is the duration in milliseconds divided by 86,400,000. For the six-day
		// minimum this gives 6.0 days, and ff is 6 / 3.5 ≈ 1.71.
		double ff = minDuration / 3.5;
		// Both payments are negated, and the early-withdraw payment is weighted by ff.
		double fixedCost = -tariff.getSignupPayment() - ff
				* tariff.getEarlyWithdrawPayment();
		return fixedCost;
	}

	/**
	 * Registers a default and reuses it for related types. The CONSUMPTION default also serves
	 * INTERRUPTIBLE_CONSUMPTION, and the PRODUCTION default also serves WIND_PRODUCTION and
	 * SOLAR_PRODUCTION.
	 */
	public static void setDefaultTariff(TariffSpecification tariffspec) {
		Tariff tariff = new Tariff(tariffspec);
		tariff.init();
		defaultTariffs.put(tariffspec.getPowerType(), tariff);
		if (tariffspec.getPowerType() == PowerType.CONSUMPTION) {
			defaultTariffs.put(PowerType.INTERRUPTIBLE_CONSUMPTION, tariff);
		} else if (tariffspec.getPowerType() == PowerType.PRODUCTION) {
			defaultTariffs.put(PowerType.WIND_PRODUCTION, tariff);
			defaultTariffs.put(PowerType.SOLAR_PRODUCTION, tariff);
		}
		System.out.println("Default Tariffs:" + defaultTariffs.toString());
	}

	// get estimation of variable payments
	double estimateVariableTariffPayment(Tariff tariff, double[] load) {
		// The variable cost comes entirely from the helper given to the constructor, so that
		// helper must be non-null before any scoring.
		return tariffEvaluationHelper.estimateCost(tariff, load);
	}

	/**
	 * Chooses a logistic acceptance model by substring of the customer name and reads as many
	 * position slots as Dim covers.
	 */
	double getInitAccRate(CustomerInfo customer, double[] x) {
		double accRate = 0.0;
		// rates are estimated using customer-type specific logistic models
		if (customer.getName().contains("Village")) {
			if (Dim == 4) {
				accRate = (153.3601) - (0.0007 * x[0]) + (0.0304 * x[1])
						+ (0.0110 * x[2]) + (305.1791 * x[3]);
			} else if (Dim == 5) {
				accRate = (153.3601) - (0.0007 * x[0]) + (0.0304 * x[1])
						+ (0.0110 * x[2]) + (305.1791 * x[3])
						+ (305.1791 * x[4]);
			} else {
				accRate = 8.4787 + 0.0037 * x[0] - 0.0027 * x[1] - 0.0452
						* x[2] + 5.3338 * x[3] + 5.6579 * x[4] + 5.6618 * x[5];
			}

			// This is the logistic function with base EPSILON: a linear score of 0 gives 0.5, and
			// larger scores approach 1.
			accRate = 1. / (1. + Math.pow(EPSILON, -accRate));

		} else if (customer.getName().contains("Office")) {
			if (Dim == 4) {
				accRate = (152.6594) - (0.0166 * x[0]) + (0.0256 * x[1])
						+ (0.0828 * x[2]) + (303.6368 * x[3]);
			} else if (Dim == 5) {
				accRate = 7.5755 + 0.0456 * x[0] + 0.0256 * x[1] + 0.6641
						* x[2] + 10.2212 * x[3] + 7.8859 * x[4];
			} else {
				accRate = 2.5412 - 0.0080 * x[0] - 0.0041 * x[1] - 0.6155
						* x[2] + 3.4170 * x[3] + 3.3881 * x[4] + 3.7149 * x[5];
			}
			accRate = 1 / (1 + Math.pow(EPSILON, -accRate));
		} else {
			// Names containing neither "Village" nor "Office" get full acceptance, which becomes
			// 100 after scaling.
			accRate = 1.0;
		}
		return accRate;
	}

	/**
	 * Turns position slots 3 onward into Rate objects on spec. With Dim 5, x[3] covers hours 8 to
	 * 22, and x[4] covers both 0 to 8 and 22 to 23.
	 */
	public void posToSpec(double[] x, PowerType pt, Broker broker) {

		// if this rate hasn't yet been created
		if (spec.getRates().size() == 0) {
			if (Dim == 5) {
				this.rate1 = new Rate().withValue(x[3]).withDailyBegin(8)
						.withDailyEnd(22);
				spec.addRate(this.rate1);
				this.rate2 = new Rate().withValue(x[4]).withDailyBegin(0)
						.withDailyEnd(8);
				spec.addRate(this.rate2);
				rate3 = new Rate().withValue(x[4]).withDailyBegin(22)
						.withDailyEnd(23);
				spec.addRate(rate3);
			} else if (Dim == 4) {
				this.rate1 = new Rate().withValue(x[3]);
				spec.addRate(this.rate1);
			}

		} // else we just have to change the value and reinitialize
		else {
			// This branch reuses the Rate objects created earlier and only resets their values and
			// hours before adding them again.
			if (Dim == 5) {
				this.rate1.withValue(x[3]).withDailyBegin(8).withDailyEnd(22);
				spec.addRate(this.rate1);
				this.rate2.withValue(x[4]).withDailyBegin(0).withDailyEnd(8);
				spec.addRate(this.rate2);
				rate3.withValue(x[4]).withDailyBegin(22).withDailyEnd(23);
				spec.addRate(rate3);
			} else if (Dim == 4) {
				this.rate1.withValue(x[3]);
				spec.addRate(this.rate1);
			}

		}
	}
}
