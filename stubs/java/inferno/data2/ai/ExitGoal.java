/* Stand-in for the simulator engine (inferno.data2.ai): leave by one of the given exits, or any when null. */
package inferno.data2.ai;

import inferno.data2.ANode;
import java.util.List;
import java.util.Objects;

public class ExitGoal implements IGoal {
	public final List<ANode> nodes;

	public ExitGoal(List<ANode> nodes) {
		this.nodes = nodes;
	}

	@Override
	public boolean equals(Object o) { return o instanceof ExitGoal && Objects.equals(((ExitGoal) o).nodes, nodes); }

	@Override
	public int hashCode() { return Objects.hashCode(nodes); }
}
