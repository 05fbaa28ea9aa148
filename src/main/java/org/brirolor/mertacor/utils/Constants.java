package org.brirolor.mertacor.utils;

public class Constants {

	/*
	 *  	General parameters defined for the agent.
	 */
	public final static double EPSILON = 2.7;
	public final static int PERCENTAGE = 100;
	public final static int NUMBER_OF_TARIFFS = 5;
	/**
	 * HOURS_PER_DAY sets the hour buckets and the day stride used by CustomerRecord.
	 */
	public final static int HOURS_PER_DAY = 24;

}
