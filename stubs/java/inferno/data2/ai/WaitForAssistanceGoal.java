/* Stand-in for the simulator engine (inferno.data2.ai): wait for a team. */
package inferno.data2.ai;

import java.util.Set;

public class WaitForAssistanceGoal implements IGoal {
	public final Set<AssistedEvacTeam> teams;

	public WaitForAssistanceGoal(Set<AssistedEvacTeam> teams) {
		this.teams = teams;
	}
}
