/*
 * Keeps one customer's energy usage and subscribed population per timeslot, in maps sorted by
 * timeslot index. Callers change a running subscriber count with signup and withdraw.
 * produceConsume then stores a timeslot's kWh together with a snapshot of that count.
 * getMeanUsageByHour averages the stored usage across whole days.
 */
package org.brirolor.mertacor.utils;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.brirolor.common.CustomerInfo;

public class CustomerRecord {

  private static Logger log = Logger.getLogger(CustomerRecord.class);

  CustomerInfo customer;
  /**
   * Running count that signup and withdraw change and produceConsume copies into each timeslot it
   * records.
   */
  int currentSubscribedPopulation = 0;
  Map<Integer, Integer> subscribedPopulationPerTimeslot;
  Map<Integer, Double> usagePerTimeslot;

  public CustomerRecord(CustomerInfo customer) {
    this.subscribedPopulationPerTimeslot = new TreeMap<Integer, Integer>();
    this.usagePerTimeslot = new TreeMap<Integer, Double>();
    this.customer = customer;
  }

  /**
   * Seeds timeslots 0 to usage.length-1 with the given usage, and records the customer's full
   * population as subscribed in each one.
   */
  public CustomerRecord(CustomerInfo customer, double[] usage) {
    this.subscribedPopulationPerTimeslot = new TreeMap<Integer, Integer>();
    this.usagePerTimeslot = new TreeMap<Integer, Double>();
    this.customer = customer;
    for (int i = 0; i < usage.length; i++) {
      usagePerTimeslot.put(i, usage[i]);
      subscribedPopulationPerTimeslot.put(i, customer.getPopulation());
    }
  }

  public CustomerInfo getCustomerInfo() {
    return customer;
  }

  public Map<Integer, Double> getUsage() {
    return usagePerTimeslot;
  }

  double getUsage(int index) {
    // A negative index is clamped to timeslot 0 rather than rejected.
    if (index < 0) {
      log.warn("usage requested for negative index " + index);
      index = 0;
    }
    log.debug("Customer "
        + customer.getName()
        + " PowerType "
        + customer.getPowerType().toString()
        + " Index "
        + index
        + " "
        + usagePerTimeslot.get(index));
    return usagePerTimeslot.get(index);
  }

  public Integer getSubscribedPopulation(int index) {
    if (index < 0) {
      log.warn("usage requested for negative index " + index);
      index = 0;
    }
    log.debug("Customer "
        + customer.getName() + " PowerType " + customer.getPowerType().toString() + " Index " + index
        + " "
        + subscribedPopulationPerTimeslot.get(index));
    return subscribedPopulationPerTimeslot.get(index);
  }

  public void signup(int population) {
    // Capped at the customer's population; for example, with population 100, a current count of 80
    // and a signup of 30, min(100, 110) gives 100.
    currentSubscribedPopulation = Math.min(customer.getPopulation(), currentSubscribedPopulation + population);
  }

  public void withdraw(int population) {
    currentSubscribedPopulation -= population;
  }

  public void produceConsume(int index, double kwh) {
    usagePerTimeslot.put(index, kwh);
    // The count is taken at call time, so signups and withdrawals must come before the timeslot
    // they should affect.
    subscribedPopulationPerTimeslot.put(index, currentSubscribedPopulation);
    log.debug("consume / produce " + kwh + " at " + index + ", customer " + customer.getName() + ", population "
        + currentSubscribedPopulation);
  }

  public double[] getMeanUsageByHour(int numberOfDays) {
    double[] meanUsageByHour = new double[Constants.HOURS_PER_DAY];
    for (int hour = 0; hour < Constants.HOURS_PER_DAY; hour++) {
      for (int day = 0; day < numberOfDays; day++) {
        // Hour h of day d is timeslot h + 24*d; for example, hour 5 of day 2 is timeslot 53.
        meanUsageByHour[hour] += usagePerTimeslot.get(hour + Constants.HOURS_PER_DAY * day);
      }
      // With numberOfDays 0, each sum stays 0.0 and the division gives NaN.
      meanUsageByHour[hour] /= numberOfDays;
    }
    return meanUsageByHour;
  }
}
