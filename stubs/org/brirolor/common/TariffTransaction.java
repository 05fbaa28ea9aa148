// Stand-in for the game's common library: a customer's signup, withdrawal or energy on a tariff,
// or the revocation of the tariff.
package org.brirolor.common;

public class TariffTransaction {

	public enum Type {
		SIGNUP, WITHDRAW, PRODUCE, CONSUME, REVOKE
	}

	private final Broker broker;
	private final Timeslot postedTimeslot;
	private final Type txType;
	private final TariffSpecification tariffSpec;
	private final CustomerInfo customerInfo;
	private final int customerCount;
	private final double kWh;
	private final double charge;

	public TariffTransaction(Broker broker, int postedTimeslotIndex, Type txType, TariffSpecification tariffSpec,
			CustomerInfo customerInfo, int customerCount, double kWh, double charge) {
		this.broker = broker;
		this.postedTimeslot = new Timeslot(postedTimeslotIndex);
		this.txType = txType;
		this.tariffSpec = tariffSpec;
		this.customerInfo = customerInfo;
		this.customerCount = customerCount;
		this.kWh = kWh;
		this.charge = charge;
	}

	public Broker getBroker() {
		return broker;
	}

	public Timeslot getPostedTimeslot() {
		return postedTimeslot;
	}

	public Type getTxType() {
		return txType;
	}

	public TariffSpecification getTariffSpec() {
		return tariffSpec;
	}

	public CustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	public int getCustomerCount() {
		return customerCount;
	}

	public double getKWh() {
		return kWh;
	}

	public double getCharge() {
		return charge;
	}
}
