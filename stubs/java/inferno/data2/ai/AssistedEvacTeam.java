/* Stand-in for the simulator engine (inferno.data2.ai): an assisted evacuation team. */
package inferno.data2.ai;

import inferno.data2.Occupant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssistedEvacTeam {
	public final String teamName;
	public final int index;
	public final List<Occupant> members;
	/** occupant id -> place in the assist order */
	public final Map<Integer, Integer> clientOrder = new LinkedHashMap<>();

	public AssistedEvacTeam(String teamName, List<Occupant> members, int index) {
		this.teamName = teamName;
		this.members = members;
		this.index = index;
	}

	public void setAssistOrder(List<Integer> ids) {
		clientOrder.clear();
		for (Integer id : ids)
			clientOrder.putIfAbsent(id, clientOrder.size());
	}
}
