/*
 * Receives market, settlement and weather messages for the broker, mostly forwarding them to
 * DataCollectorService, and places one wholesale order per activation. initialize must run first:
 * it stores the context and registers this object as handler for nine message types, each matched
 * by a handleMessage overload. activate picks the tenth enabled timeslot and sizes an order from
 * the collected needed usage and predicted production. It prices the order 15 below a stored
 * market price, and sends it through the context.
 */
package org.brirolor.mertacor.services;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Orderbook;
import org.brirolor.common.Timeslot;
import org.brirolor.common.WeatherForecast;
import org.brirolor.common.WeatherReport;
import org.brirolor.common.config.ConfigurableValue;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.mertacor.interfaces.Activatable;
import org.brirolor.mertacor.interfaces.BrokerContext;
import org.brirolor.mertacor.interfaces.Initializable;
import org.brirolor.mertacor.interfaces.MarketManager;
import org.brirolor.mertacor.interfaces.PortfolioManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MarketManagerService 
implements MarketManager, Initializable, Activatable
	{
		static private Logger log = Logger.getLogger(MarketManagerService.class);

		private BrokerContext broker;

		@Autowired
		private TimeslotRepo timeslotRepo;

		@Autowired
		private PortfolioManager portfolioManager;

		// Data collection service
		@Autowired
		private DataCollectorService dataCollectorService;

		@ConfigurableValue(valueType = "Double", description = "Upper end (least negative) of bid price range")
		private double buyLimitPriceMax = -1.0;

		@ConfigurableValue(valueType = "Double", description = "Lower end (most negative) of bid price range")
		private double buyLimitPriceMin = -70.0;

		@ConfigurableValue(valueType = "Double", description = "Upper end (most positive) of ask price range")
		private double sellLimitPriceMax = 70.0;

		@ConfigurableValue(valueType = "Double", description = "Lower end (least positive) of ask price range")
		private double sellLimitPriceMin = 0.5;

		@ConfigurableValue(valueType = "Double", description = "Minimum bid/ask quantity in MWh")
		private double minMWh = 0.001;

		// ---------------- initialization -----------------
		/**
		 * Stores a reference to the context and registers the
		 * {@link MarketManagerService} with it for incoming messages.
		 */
		@Override
		public void initialize (BrokerContext context)
		{
			this.broker = context;

			// A message class must appear here for this service to be registered for it, and each
			// listed class has its own handleMessage overload below.
			Class<?>[] messageTypes = {
					BalancingTransaction.class,    	
					ClearedTrade.class,
					DistributionTransaction.class,
					MarketBootstrapData.class,
					MarketPosition.class,
					MarketTransaction.class,
					Orderbook.class,
					WeatherForecast.class,
					WeatherReport.class,
			};

			for (Class<?> messageType : Arrays.asList(messageTypes)) 
			{
				broker.registerMessageHandler(this, messageType);
			}
		}

		@Override
		public double getMeanMarketPrice ()
		{
			return dataCollectorService.getMeanMarketPrice();
		}

		// ----------------- message handlers ----------------
		public void handleMessage (BalancingTransaction tx)
		{
			System.out.println("Balancing tx: " + 
					tx.getKWh() + " " + tx.getCharge());
			log.info("Balancing tx: " + 
					tx.getKWh()+ " " + tx.getCharge());
			// The balancing energy is stored under the timeslot the transaction was posted in.
			dataCollectorService.addBalance(tx.getPostedTimeslotIndex(),tx.getKWh());
		}

		public void handleMessage (ClearedTrade ct)
		{
			dataCollectorService.addClearedTrade(ct);
		}

		public void handleMessage (DistributionTransaction dt)
		{
			System.out.println(dt.toString());
			log.info(dt.toString());
			dataCollectorService.addCurrentUsage(dt.getPostedTimeslotIndex(),dt.getKWh());
		}

		public void handleMessage (MarketBootstrapData data)
		{
			dataCollectorService.initializeMarket(data);
		}

		public void handleMessage (MarketPosition posn)
		{
			// Positions are kept on the broker object, keyed by their timeslot index, rather than
			// in the data collector.
			this.broker.getBroker().addMarketPosition(posn, posn.getTimeslotIndex());
		}

		public void handleMessage (MarketTransaction tx)
		{
			System.out.println(tx.toString());
			dataCollectorService.addMarketTransaction(tx);

		}

		public void handleMessage (Orderbook orderbook)
		{
		}

		public void handleMessage (WeatherForecast forecast)
		{
			dataCollectorService.addWeatherForecast(forecast);
		}

		public void handleMessage (WeatherReport report)
		{
			dataCollectorService.addWeatherReport(report);		
		}

		/**
		 * Walks the enabled timeslots in the order the repository returns them and acts only on
		 * the tenth. With fewer than ten enabled slots, this call sends no order.
		 */
		@Override
		public void activate (int timeslotIndex)
		{
			double neededKWh = 0.0;
			int count  = 0;
			double producedKWh = 0.0;
			for (Timeslot timeslot : timeslotRepo.enabledTimeslots()) 
			{
				count++;
				if(count==10)
				{

					int index = timeslot.getSerialNumber();
					// Quantities are read nine slots before the target, because index - (count-1)
					// equals index - 9. For target 369 this reads the data stored for 360.
					producedKWh =  dataCollectorService.getProducedKWh(index - (count-1));
					neededKWh = -dataCollectorService.getNeededKWh(index - (count-1));

					// Needed usage is negated and added to the predicted production, then converted
					// from kWh to MWh; for needed -5000 and produced 2000 this gives (5000+2000)/1000
					// = 7 MWh.
					double neededMWh = (neededKWh+producedKWh)/1000;
					System.out.println("Timeslot " + index + ": Needed: "+ neededKWh + " Bought: "+producedKWh+ " Final: "+neededMWh);

					// The price is read one slot earlier than the quantities, at index minus 10;
					// it is 0.0 if no price is stored.
					double limitPrice = dataCollectorService.getMarketPrice(timeslot.getSerialNumber()-(count));

					// The limit is 15 below the stored price, so an absent price (0.0) gives a
					// limit of -15. The order is recorded in the collector before it is sent, and
					// the break stops the loop after this one order.
					Order order = new Order(broker.getBroker(), index, neededMWh, limitPrice-15);
					dataCollectorService.addTimeslotOrder(order);
					broker.sendMessage(order);
					break;
				}
			}
		}
	}
