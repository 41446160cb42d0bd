package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.geom.IEgressOccupiable;

/** Where an occupant stands: its component, and whether it overlaps walls or other occupants or a rejected component. */
public class OccLocation implements Serializable {
	static final long serialVersionUID = 1L;
	public final IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final boolean failsFilter;
	public final List<EgressAgent> overlappedAgents;

	public OccLocation(IEgressOccupiable room, boolean overlapsWalls, boolean failsFilter, List<EgressAgent> overlappedAgents) {
		this.room = room;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		this.overlappedAgents = overlappedAgents == null ? Collections.emptyList() : overlappedAgents;
	}
	public boolean isOverlappingAgents() {return overlappedAgents != null && !overlappedAgents.isEmpty();}
}
