// Stand-in for the game's common library: the tariffs of the market known to the broker, each
// with the repository's own Tariff.
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.springframework.stereotype.Repository;

@Repository
public class TariffRepo {

	// in the order they were added
	private final Map<Long, Tariff> tariffs = new LinkedHashMap<>();

	public void addSpecification(TariffSpecification spec) {
		Tariff tariff = new Tariff(spec);
		tariff.init();
		tariff.setState(Tariff.State.ACTIVE);
		tariffs.put(spec.getId(), tariff);
	}

	public Tariff findTariffById(long id) {
		return tariffs.get(id);
	}

	/** At most n active tariffs of the power type, newest first. */
	public List<Tariff> findRecentActiveTariffs(int n, PowerType powerType) {
		List<Tariff> result = new ArrayList<>();
		for (Tariff tariff : tariffs.values()) {
			if (tariff.getState() == Tariff.State.ACTIVE && tariff.getPowerType() == powerType)
				result.add(0, tariff);
		}
		return result.subList(0, Math.min(n, result.size()));
	}
}
