/* Stand-in for the simulator engine (inferno.data2.ai): assist the clients of a team. */
package inferno.data2.ai;

public class AssistOccupantsGoal implements IGoal {
	public final AssistedEvacTeam team;

	public AssistOccupantsGoal(AssistedEvacTeam team) {
		this.team = team;
	}
}
