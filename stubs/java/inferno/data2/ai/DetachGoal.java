/* Stand-in for the simulator engine (inferno.data2.ai): let the assistants go. */
package inferno.data2.ai;

import java.util.Collection;

public class DetachGoal implements IGoal {
	public final Collection<AssistedEvacTeam> teams;

	public DetachGoal(Collection<AssistedEvacTeam> teams) {
		this.teams = teams;
	}
}
