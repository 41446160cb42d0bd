/* Stand-in for the simulator engine (inferno.data2.ai): wait for a drawn time. */
package inferno.data2.ai;

import thunderheadeng.util.stat.ICurve;

public class WaitGoal implements IGoal {
	public final ICurve time;

	public WaitGoal(ICurve time) {
		this.time = time;
	}
}
