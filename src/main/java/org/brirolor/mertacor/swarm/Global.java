/*
 * Keeps, for each power type, the bounds of the tariff parameter space that Swarm searches. There
 * is an absolute lower and upper limit, fixed in init, and a working lower limit that starts at
 * half the absolute lower limit and is moved by setParticleLimits. All maps are static, so every
 * caller shares one set of limits. A caller records its latest tariff with setMyTariff and calls
 * setParticleLimits to shift the working lower limit. Swarm then reads the bound vectors through
 * getMinPos and getMaxPos. Vector slots are fixed: signup payment, early-withdraw payment,
 * periodic payment, then one to three rates depending on Dim.
 */
package org.brirolor.mertacor.swarm;

import java.util.Arrays;
import java.util.HashMap;

import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;

/**
 * In the shown code only getGlobalInstance constructs this class. Each construction runs init,
 * which puts fresh maps into the static fields, so every limit returns to its defaults.
 */
public class Global {

    //instance of this class
    private static Global global;
    
    // dimensions of the problem (4, 5 or 6 parameters)
    private static int Dim = 4;
    
    //Will need this to recalculate the minimum limits
    private static HashMap<PowerType, TariffSpecification> myLastTariff = new HashMap<>();
    
    //Map that contains the Minimum Requirements for Posting a Tariff
    private static HashMap <PowerType, HashMap<String, Double>> minPos = new HashMap<>();
    
    //Map that contains the Absolute Limits Minimum Requirements for Posting a Tariff
    private static HashMap <PowerType, HashMap<String, Double>> minPosLim = new HashMap<>();
    
    //Map that contains the Absolute Limits Maximum Requirements for Posting a Tariff
    private static HashMap <PowerType, HashMap<String, Double>> maxPosLim = new HashMap<>();
    
    // the Global class is a singleton, single instance
    protected Global() {
        init();
    }
    
    /**
     * Creates the instance lazily on the first call. Later calls return the same object, holding
     * whatever working limits setParticleLimits has left.
     */
    public static Global getGlobalInstance() {
        if (global == null) {
            global = new Global();
        }
        return global;
    }
    
    /**
     * The three outer maps get one inner map per power type, keyed by parameter name. The rate2
     * and rate3 keys are added only when Dim is 5 or 6, so with the initial Dim of 4 each inner
     * map holds exactly four keys.
     */
    private void init()
    {
        minPos.put(PowerType.CONSUMPTION, new HashMap<String, Double>());
        minPos.put(PowerType.INTERRUPTIBLE_CONSUMPTION, new HashMap<String, Double>());
        minPos.put(PowerType.PRODUCTION, new HashMap<String, Double>());

        minPosLim.put(PowerType.CONSUMPTION, new HashMap<String, Double>());
        minPosLim.put(PowerType.INTERRUPTIBLE_CONSUMPTION, new HashMap<String, Double>());
        minPosLim.put(PowerType.PRODUCTION, new HashMap<String, Double>());

        maxPosLim.put(PowerType.CONSUMPTION, new HashMap<String, Double>());
        maxPosLim.put(PowerType.INTERRUPTIBLE_CONSUMPTION, new HashMap<String, Double>());
        maxPosLim.put(PowerType.PRODUCTION, new HashMap<String, Double>());
        
        // Some Default Values for criteria of Posting a Tariff in Tariff Market
        // Plus some min limitations

        // Consumption
        minPosLim.get(PowerType.CONSUMPTION).put("signUpPayment", -20.0);
        minPosLim.get(PowerType.CONSUMPTION).put("earlyWithdrawPayment", -20.0);
        minPosLim.get(PowerType.CONSUMPTION).put("periodicPayment", -0.2);
        minPosLim.get(PowerType.CONSUMPTION).put("rate1", -0.5 );
        // With Dim at 4 neither branch runs. The same Dim check repeats for every map and power
        // type below.
        if(Dim == 5)
        {
            minPosLim.get(PowerType.CONSUMPTION).put("rate2", -0.5 );
        }
        else if(Dim == 6)
        {
            minPosLim.get(PowerType.CONSUMPTION).put("rate2", -0.5 );
            minPosLim.get(PowerType.CONSUMPTION).put("rate3", -0.5 );
        }
        
        maxPosLim.get(PowerType.CONSUMPTION).put("signUpPayment", -5.0);
        maxPosLim.get(PowerType.CONSUMPTION).put("earlyWithdrawPayment", -5.0);
        maxPosLim.get(PowerType.CONSUMPTION).put("periodicPayment", -0.003);
        maxPosLim.get(PowerType.CONSUMPTION).put("rate1", -0.065 );
        if(Dim == 5)
        {
            maxPosLim.get(PowerType.CONSUMPTION).put("rate2", -0.01 );
        }
        else if(Dim == 6)
        {
            maxPosLim.get(PowerType.CONSUMPTION).put("rate2", -0.01 );
            maxPosLim.get(PowerType.CONSUMPTION).put("rate3", -0.01 );
        }

        // Interruptible Consumption       
        minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("signUpPayment", -20.0);
        minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("earlyWithdrawPayment", -20.0);
        minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("periodicPayment", -0.2);
        minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate1", -0.5 );
        if(Dim == 5)
        {
            minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate2", -0.5 );
        }
        else if(Dim == 6)
        {
            minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate2", -0.5 );
            minPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate3", -0.5 );
        }

        maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("signUpPayment", -5.0);
        maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("earlyWithdrawPayment", -5.0);
        maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("periodicPayment", -0.003);
        maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate1", -0.065 );
        if(Dim == 5)
        {
            maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate2", -0.01 );
        }
        else if(Dim == 6)
        {
            maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate2", -0.01 );
            maxPosLim.get(PowerType.INTERRUPTIBLE_CONSUMPTION).put("rate3", -0.01 );
        }
        
        // Production
        minPosLim.get(PowerType.PRODUCTION).put("signUpPayment", -5.0);
        minPosLim.get(PowerType.PRODUCTION).put("earlyWithdrawPayment", -5.0);
        minPosLim.get(PowerType.PRODUCTION).put("periodicPayment", -0.1);
        // Production rate bounds are positive, from 0.015 up to 0.03, while consumption rate
        // bounds are negative, from -0.5 up to -0.065.
        minPosLim.get(PowerType.PRODUCTION).put("rate1", 0.015 );
        if(Dim == 5)
        {
            minPosLim.get(PowerType.PRODUCTION).put("rate2", 0.015 );
        }
        else if(Dim == 6)
        {
            minPosLim.get(PowerType.PRODUCTION).put("rate2", 0.015 );
            minPosLim.get(PowerType.PRODUCTION).put("rate3", 0.015 );
        }

        
        // For production the upper limits on signup and early-withdraw payments are zero, so the
        // search range for these runs from -5.0 to 0.0.
        maxPosLim.get(PowerType.PRODUCTION).put("signUpPayment", 0.0);
        maxPosLim.get(PowerType.PRODUCTION).put("earlyWithdrawPayment", 0.0);
        maxPosLim.get(PowerType.PRODUCTION).put("periodicPayment", -0.003);
        maxPosLim.get(PowerType.PRODUCTION).put("rate1", 0.03 );
        if(Dim == 5)
        {
            maxPosLim.get(PowerType.PRODUCTION).put("rate2", 0.025 );
        }
        else if(Dim == 6)
        {
            maxPosLim.get(PowerType.PRODUCTION).put("rate2", 0.025 );
            maxPosLim.get(PowerType.PRODUCTION).put("rate3", 0.025 );
        }
        
        // Sets each working lower limit to half its absolute lower limit. Consumption
        // signUpPayment goes from -20.0 to -10.0, which moves the bound toward zero. Production
        // rate1 goes from 0.015 to 0.0075, which puts the bound below the absolute minimum.
        for(PowerType pt :minPosLim.keySet())
        {
            for(String param : minPosLim.get(pt).keySet())
            {
                minPos.get(pt).put(param, minPosLim.get(pt).get(param)/2);
            }
        }
        
        
    }
    
    /**
     * Stores one tariff per power type and replaces any earlier one. The "FEW" case of
     * setParticleLimits reads this entry, so setMyTariff must have been called for that type
     * first.
     */
    public void setMyTariff(TariffSpecification sp)
    {
        myLastTariff.put(sp.getPowerType(), sp);
        System.out.println("my "+sp.getPowerType().toString()+" tariff: "+sp.toString()+" is updated");
    }
    
    /* Particle Limits are recalculated, based on my last tariff
       and on whether I have enough customers
     ***/
    public void setParticleLimits(String customers, PowerType pt)
    {
        // Any string other than "FEW" takes the second branch. A null customers argument throws
        // here, because equals is called on it.
        if(customers.equals("FEW"))
        {
            System.out.println("I don't have enough customers, I have to find a new " 
                                + pt.toString() +  " tariff.");
            // take the payments of my last tariff as the new minimum limits
            minPos.get(pt).put("signUpPayment",myLastTariff.get(pt).getSignupPayment());
            System.out.println("new signUpPayment Limit: "+minPos.get(pt).get("signUpPayment"));
            minPos.get(pt).put("earlyWithdrawPayment",myLastTariff.get(pt).getEarlyWithdrawPayment());
            System.out.println("new earlyWithdrawPayment Limit: "+minPos.get(pt).get("earlyWithdrawPayment"));
            minPos.get(pt).put("periodicPayment",myLastTariff.get(pt).getPeriodicPayment());
            System.out.println("new periodicPayment Limit: "+minPos.get(pt).get("periodicPayment"));
            
            // For production the first rate is raised by ten percent, so a last rate1 of 0.02
            // gives a lower limit of 0.022. Consumption types copy the last value unchanged.
            if(pt.isProduction())
            {
                minPos.get(pt).put("rate1", myLastTariff.get(pt).getRates().get(0).getValue()*1.1);
                System.out.println("new rate1 limit: "+minPos.get(pt).get("rate1"));
            }
            else{
                minPos.get(pt).put("rate1", myLastTariff.get(pt).getRates().get(0).getValue());
                System.out.println("new rate1 limit: "+minPos.get(pt).get("rate1"));
            }
            
            // Rates are read by list index. With Dim 5 the last tariff needs at least two rates,
            // and with Dim 6 at least three.
            if(Dim == 5)
            {
                minPos.get(pt).put("rate2", myLastTariff.get(pt).getRates().get(1).getValue());
                System.out.println("new rate2 limit: "+minPos.get(pt).get("rate2"));
            }
            else if(Dim == 6)
            {
                minPos.get(pt).put("rate2", myLastTariff.get(pt).getRates().get(1).getValue());
                System.out.println("new rate2 limit: "+minPos.get(pt).get("rate2"));

                minPos.get(pt).put("rate3", myLastTariff.get(pt).getRates().get(2).getValue());
                System.out.println("new rate3 limit: "+minPos.get(pt).get("rate3"));
            }
            
        }
        else
        {
            System.out.println("I have enough customers and I want more money");
            // Moves each working lower limit by ten percent of its own value, then raises it to
            // the absolute lower limit if it fell below that.
            for(String param: minPos.get(pt).keySet())
            {
                double temp;
                // if it's production and parameter is one of the rates then subtract 
                if(pt.isProduction() && (param == "rate1" || param == "rate2" || param == "rate3"))
                {
                    // Production rates shrink by ten percent. For example, 0.0075 gives 0.00675,
                    // which is below 0.015, so the check below sets it back to 0.015.
                    temp = minPos.get(pt).get(param)-(0.1*minPos.get(pt).get(param));
                }
                else{
                    // Every other value grows by ten percent of itself. A negative value such as
                    // -10.0 becomes -11.0, moving away from zero, and repeated calls reach the
                    // absolute limit of -20.0 and stay there.
                    temp = minPos.get(pt).get(param)+(0.1*minPos.get(pt).get(param));
                }
                
                System.out.println("parameter: "+param+"\n new value: "+temp);
                // This keeps every working lower limit at or above its entry in minPosLim.
                if(temp < minPosLim.get(pt).get(param))
                {
                    temp = minPosLim.get(pt).get(param);
                }
                // The key already exists, so this only replaces a value, which is not a structural
                // change and does not disturb the keySet loop.
                minPos.get(pt).put(param, temp);
            }     
            
        }    
                
    }
    
    /*
        Returns Minimum Position for the Swarm Algorithm
        depending on powerType
    */
    public double[] getMinPos(PowerType pt)
    {   
        // the minimum position
        double[] result = new double[Dim];
        // The slot order must match posToSpec in Swarm: 0 is signup, 1 is early withdraw, 2 is
        // periodic, and 3 onward are rates.
        result[0] = minPos.get(pt).get("signUpPayment");
        result[1] = minPos.get(pt).get("earlyWithdrawPayment");
        result[2] = minPos.get(pt).get("periodicPayment");
        result[3] = minPos.get(pt).get("rate1");
        if(Dim == 5)
        {
            result[4] = minPos.get(pt).get("rate2");
        }
        else if(Dim == 6)
        {
            result[4] = minPos.get(pt).get("rate2");
            result[5] = minPos.get(pt).get("rate3");         
        }
        System.out.println("min result: "+Arrays.toString(result));
        return result;
    }
    
    public double[] getMaxPos(PowerType pt)
    {
       // the maximum position
        double[] result = new double[Dim];
        // Upper bounds come straight from the absolute maxima. Unlike the working lower bounds,
        // they are written only in init.
        result[0] = maxPosLim.get(pt).get("signUpPayment");
        result[1] = maxPosLim.get(pt).get("earlyWithdrawPayment");
        result[2] = maxPosLim.get(pt).get("periodicPayment");
        result[3] = maxPosLim.get(pt).get("rate1");
        if(Dim == 5)
        {
            result[4] = maxPosLim.get(pt).get("rate2");
        }
        else if(Dim == 6)
        {
            result[4] = maxPosLim.get(pt).get("rate2");
            result[5] = maxPosLim.get(pt).get("rate3");
        }
        
        System.out.println("max result: "+Arrays.toString(result));
        return result;
    }
}
