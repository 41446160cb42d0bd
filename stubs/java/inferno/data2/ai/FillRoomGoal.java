/* Stand-in for the simulator engine (inferno.data2.ai): move deeper into the current room. */
package inferno.data2.ai;

public class FillRoomGoal implements IGoal {
	public static final FillRoomGoal INSTANCE = new FillRoomGoal();
}
