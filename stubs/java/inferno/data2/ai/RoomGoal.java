/* Stand-in for the simulator engine (inferno.data2.ai): go to one of the rooms. */
package inferno.data2.ai;

import inferno.data2.ANode;
import java.util.List;

public class RoomGoal implements IGoal {
	private final List<ANode> d_rooms;

	public RoomGoal(List<ANode> rooms) {
		d_rooms = rooms;
	}

	public List<ANode> getRooms() { return d_rooms; }
}
