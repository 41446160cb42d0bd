/* Stand-in for the simulator engine (inferno.data2.ai): wait until a counter meets a condition. */
package inferno.data2.ai;

import inferno.data2.Counter;

public class WaitForCounterGoal implements IGoal {
	public final Counter counter;
	public final Object condition;

	public WaitForCounterGoal(Counter counter, Object condition) {
		this.counter = counter;
		this.condition = condition;
	}
}
