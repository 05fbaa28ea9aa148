package org.brirolor.mertacor.swarm;

/**
 * One candidate tariff vector of the swarm, with its velocity and the best position it has found.
 */
public class Particle {

	/**
	 * Arrays are kept as passed, with no copy, so the caller's changes show here.
	 */
	public double[] position;
	public double fitness;
	public double[] velocity;
	public double[] bestPosition;
	public double bestFitness;

	public Particle(double[] position, double fitness, double[] velocity, double[] bestPosition,
			double bestFitness) {
		this.position = position;
		this.fitness = fitness;
		this.velocity = velocity;
		this.bestPosition = bestPosition;
		this.bestFitness = bestFitness;
	}
}
