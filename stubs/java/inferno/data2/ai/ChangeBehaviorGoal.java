/* Stand-in for the simulator engine (inferno.data2.ai): switch to a behaviour drawn from an urn (identity equality). */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import thunderheadeng.util.stat.IUrn;

public class ChangeBehaviorGoal implements IGoal {
	private IUrn<BehaviorSim> d_urn;

	public void init(IUrn<BehaviorSim> urn) {
		d_urn = urn;
	}

	public IUrn<BehaviorSim> getBehaviorUrn() {
		return d_urn;
	}
}
