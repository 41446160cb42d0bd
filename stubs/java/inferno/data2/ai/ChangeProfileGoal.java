/* Stand-in for the simulator engine (inferno.data2.ai): switch to a profile drawn from an urn (identity equality). */
package inferno.data2.ai;

import inferno.sim.OccProfileSim;
import java.util.Collections;
import java.util.Set;
import thunderheadeng.util.stat.IUrn;

public class ChangeProfileGoal implements IGoal {
	private IUrn<OccProfileSim> d_urn;

	public void init(IUrn<OccProfileSim> urn) {
		d_urn = urn;
	}

	public IUrn<OccProfileSim> getProfileUrn() {
		return d_urn;
	}

	public Set<OccProfileSim> getAllTargetProfiles() {
		return d_urn == null ? Collections.emptySet() : d_urn.getWeights().keySet();
	}
}
