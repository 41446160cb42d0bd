/*
 * Stores a set of elevators, where an empty set means every elevator of the active model.
 * getDestination turns the set into a CompDestination. Reachability is tested against the
 * elevator-room levels of the enabled elevators. The exit components are their discharge rooms
 * instead, so the next action starts from the discharge floor.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Take one of the given elevators (any elevator if none are given) to its discharge floor. */
public class GotoElevators extends ABehaviorAction implements IDestinationAction {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Set<Elevator>> PROP_ELEVATORS = new IPropertySet.Prop<>("GotoElevators.ELEVATORS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_ELEVATORS);

	public GotoElevators(Set<Elevator> elevators) {
		super(Intl.intl("Goto Elevators"));
		set(PROP_ELEVATORS, new LinkedHashSet<>(elevators));
	}
	public Set<Elevator> getElevators() {return get(PROP_ELEVATORS);}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
	/** reaching any level of the elevators; occupants leave at the discharge levels */
	@Override
	public IDestination getDestination() {
		Set<Elevator> elevs = getElevators();
		final MerlinData d = MerlinData.getActive();
		// With an empty set and no active model, both lists stay empty, so every start is reported
		// unreachable.
		if (elevs.isEmpty() && d != null) elevs = d.elevators.flatten(Elevator.class);
		final List<IEgressComp> levels = new ArrayList<>();
		final List<IEgressComp> discharge = new ArrayList<>();
		for (Elevator e : elevs) {
			// A disabled elevator adds neither its levels nor its discharge room.
			if (!e.isEnabled()) continue;
			levels.addAll(e.getDeepMembers(ElevatorRoom.class));
			if (e.getDischargeRoom() != null) discharge.add(e.getDischargeRoom());
		}
		// Only getExitComponents is overridden, so getUnreachable still checks connectivity to the
		// levels, not to the discharge rooms.
		return new CompDestination(getName(), levels) {
			@Override
			public java.util.Collection<IEgressComp> getExitComponents() {return discharge;}
		};
	}
}
