/* Stand-in for the simulator engine (inferno.data2.ai): wait until inside one of the rooms. */
package inferno.data2.ai;

import inferno.data2.ANode;
import java.util.List;

public class WaitUntilInsideGoal implements IGoal {
	private final List<ANode> d_goals;

	public WaitUntilInsideGoal(List<ANode> goals) {
		d_goals = goals;
	}

	public List<ANode> getGoals() { return d_goals; }
}
