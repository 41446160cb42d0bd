/* Stand-in for the simulator engine (inferno.data2.ai): change a counter. */
package inferno.data2.ai;

import inferno.data2.Counter;

public class ChangeCounterGoal implements IGoal {
	public final Counter counter;
	public final Object operator;

	public ChangeCounterGoal(Counter counter, Object operator) {
		this.counter = counter;
		this.operator = operator;
	}
}
