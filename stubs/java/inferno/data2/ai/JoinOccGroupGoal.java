/* Stand-in for the simulator engine (inferno.data2.ai): join a group. */
package inferno.data2.ai;

import inferno.sim.IOccGroup;

public class JoinOccGroupGoal implements IGoal {
	public final IOccGroup group;

	public JoinOccGroupGoal(IOccGroup group) {
		this.group = group;
	}
}
