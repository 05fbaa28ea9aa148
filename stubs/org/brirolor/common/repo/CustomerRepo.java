// Stand-in for the game's common library: the customers of the game.
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.enumerations.PowerType;
import org.springframework.stereotype.Repository;

@Repository
public class CustomerRepo {

	private final List<CustomerInfo> customers = new ArrayList<>();

	public void add(CustomerInfo customer) {
		customers.add(customer);
	}

	public CustomerInfo findByNameAndPowerType(String name, PowerType powerType) {
		for (CustomerInfo customer : customers) {
			if (customer.getName().equals(name) && customer.getPowerType() == powerType)
				return customer;
		}
		return null;
	}
}
