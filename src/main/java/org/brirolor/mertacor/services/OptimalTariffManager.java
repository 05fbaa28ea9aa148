/*
 * Produces a tariff specification by running particle swarm optimisation over tariff parameters.
 * getTariff filters the bootstrap customer data to the requested power type and builds a new Swarm
 * from it. It then runs findOptimalPosition, turns the best position into a specification with
 * posToSpec, and records that specification in the shared Global. The swarm field is replaced on
 * every getTariff call and read by findOptimalPosition, which relies on getTariff having set it.
 */
package org.brirolor.mertacor.services;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.mertacor.swarm.Global;
import org.brirolor.mertacor.swarm.Swarm;

public class OptimalTariffManager {

	private double r1,r2; 
	private Global global;
	private HashMap<CustomerInfo, double[]> bootstrap = new HashMap<>();
	private Broker broker;
	TariffEvaluationHelper tariffEvaluationHelper = new TariffEvaluationHelper();

	private Swarm swarm;
	/**
	 * Fixed at 4, which selects the single flat-rate layout in posToSpec. Any position passed
	 * there must hold at least Dim entries.
	 */
	private static int Dim = 4;


	public OptimalTariffManager(HashMap<CustomerInfo, double[]> bootstrap, Broker broker){
		this.global=Global.getGlobalInstance();
		this.bootstrap = bootstrap;
		this.broker = broker;

	}




	// Particle swarm optimisation over the tariff parameters
	private double[] findOptimalPosition(){

		double[] new_vel;
		double[] f;

		System.out.println("Optimal IN");

		// Each iteration moves every particle in turn, so later particles in the same iteration
		// already see a global best improved by earlier ones.
		for (int it=0; it<swarm.numberIterations; it++) {


			for (int i=0; i<swarm.particles.length; i++) {

				new_vel = new double[swarm.particles[i].velocity.length];
				f=new double[swarm.particles.length];

				for (int p=0;p<f.length;p++){
					f[p]=(swarm.c1+swarm.c2)*Math.random();
				}

				for (int j=0; j<swarm.particles[i].velocity.length; j++) {
					r1 = Math.random();
					r2 = Math.random();

					// New velocity is inertia w times the old velocity plus pulls toward the
					// personal and global bests, each with its own random factor. Example: w=0.5,
					// v=2, c1=c2=1, r1=r2=0.5, personal best 3 ahead and global best 1 ahead give
					// 1+1.5+0.5 = 3.
					new_vel[j] = swarm.w*swarm.particles[i].velocity[j]+
							swarm.c1*r1*(swarm.particles[i].bestPosition[j]-swarm.particles[i].position[j])+
							swarm.c2*r2*(swarm.bestGlobalPosition[j]-swarm.particles[i].position[j]);


					// Each dimension of the velocity is clamped to [minV, maxV], just as each
					// position dimension is clamped to [minPos, maxPos] below.
					if(new_vel[j]<swarm.minV[j])
						new_vel[j]=swarm.minV[j];
					else if (new_vel[j]>swarm.maxV[j])
						new_vel[j]=swarm.maxV[j];
				}


				//set velocity
				swarm.particles[i].velocity = new_vel;



				double[] new_pos = new double[swarm.particles[i].position.length];

				for (int j=0; j<swarm.particles[i].position.length; j++) {				

					new_pos[j] = swarm.particles[i].position[j]+new_vel[j];

					if(new_pos[j]<swarm.minPos[j])
						new_pos[j]=swarm.minPos[j];
					else if (new_pos[j]>swarm.maxPos[j])
						new_pos[j]=swarm.maxPos[j];


				}

				//set position
				swarm.particles[i].position = new_pos;
				//set fitness
				double fit = swarm.getObjectiveFunction(new_pos);
				swarm.particles[i].fitness = fit;


				//set the local best
				if(fit<swarm.particles[i].bestFitness)
				{

					// The stored best refers to new_pos itself. A fresh array is allocated on
					// every step, so later moves leave the stored best unchanged.
					swarm.particles[i].bestPosition = new_pos;
					swarm.particles[i].bestFitness = fit;
				}

				//set the global optimal
				if (fit<swarm.bestGlobalFitness){

					swarm.bestGlobalPosition = new_pos;
					swarm.bestGlobalFitness = fit;

				}
			}

		}
		System.out.println("Optimal OUT");
		return swarm.bestGlobalPosition;

	}

	/**
	 * Production types take production customers, plain CONSUMPTION takes consumption customers,
	 * and interruptible types take interruptible customers. A type matching none of these leaves
	 * the swarm with an empty customer map.
	 */
	public TariffSpecification getTariff(PowerType pt,List<Tariff> competingTariffs,List<Tariff> myTariffs){

		HashMap<CustomerInfo,double[]> temp = new HashMap<>();
		for(CustomerInfo cust : bootstrap.keySet()){
			if(pt.isProduction() && cust.getPowerType().isProduction()){
				temp.put(cust,bootstrap.get(cust));
			}
			else if(pt.equals(PowerType.CONSUMPTION) && cust.getPowerType().isConsumption()){
				temp.put(cust,bootstrap.get(cust));
			}
			else if(pt.isInterruptible() && cust.getPowerType().isInterruptible()){
				temp.put(cust,bootstrap.get(cust));
			}
		}
		
		
		swarm = new Swarm(temp,broker,pt,competingTariffs,myTariffs,tariffEvaluationHelper);
		long startTime = System.currentTimeMillis();
		double[] opt_vect = findOptimalPosition();
		long endTime = System.currentTimeMillis();
		// Elapsed time is truncated to whole seconds by integer division.
		long duration = (endTime - startTime)/1000;
		System.out.println("\n optimal vector "+Arrays.toString(opt_vect)+" in "+duration+" secs");

		TariffSpecification spec = posToSpec(opt_vect,pt,broker);
		System.out.println("\n is Valid:"+spec.isValid());
		// The spec is stored in Global before it is returned to the caller.
		global.setMyTariff(spec);

		System.gc();

		return spec;

	}

	/**
	 * Reads x[0] as the signup payment, x[1] as the early-withdrawal payment and x[2] as the
	 * periodic payment, with the rates after them. The minimum duration of 21600000 ms is six
	 * hours. In the five-dimension layout, x[4] prices both the 0–8 and the 22–23 windows.
	 */
	public TariffSpecification posToSpec(double[] x, PowerType pt, Broker broker) {
		TariffSpecification spec = new TariffSpecification (broker, pt);

		spec.withMinDuration(21600000);

		spec.withSignupPayment(x[0]).
		withEarlyWithdrawPayment(x[1]).		
		withPeriodicPayment(x[2]);

		if(Dim==5){
			Rate rate1 = new Rate().withValue(x[3]).
					withDailyBegin(8).
					withDailyEnd(22);
			spec.addRate(rate1);
			Rate rate2 = new Rate().withValue(x[4]).
					withDailyBegin(0).
					withDailyEnd(8);
			spec.addRate(rate2);
			Rate rate3 = new Rate().withValue(x[4]).
					withDailyBegin(22).
					withDailyEnd(23);
			spec.addRate(rate3);
		}
		else if (Dim==4){
			Rate rate1 = new Rate().withValue(x[3]);
			spec.addRate(rate1);
		}

		return spec;
	}

}
