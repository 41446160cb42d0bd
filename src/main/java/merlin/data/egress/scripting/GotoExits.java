/*
 * Stores the chosen exits as a set of doors and builds a CompDestination over them. When none are
 * chosen, it uses every exit of the active model. The action is terminal, and with no exits chosen
 * its displayed name becomes "Goto Any Exit".
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Leave the model through the given exits (any exit if none are given). */
public class GotoExits extends ABehaviorAction implements IDestinationAction {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Set<EgressDoor>> PROP_EXITS = new IPropertySet.Prop<>("GotoExits.EXITS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_EXITS);

	public GotoExits() {this(Collections.emptySet());}
	public GotoExits(Set<? extends IEgressConnector> exits) {
		super(Intl.intl("Goto Exits"));
		final Set<EgressDoor> doors = new LinkedHashSet<>();
		// Connectors that are not EgressDoor are dropped; given one door and one non-door
		// connector, only the door is stored.
		for (IEgressConnector c : exits) if (c instanceof EgressDoor) doors.add((EgressDoor) c);
		set(PROP_EXITS, doors);
	}
	public boolean isGotoAny() {return get(PROP_EXITS).isEmpty();}
	@Override
	public String getName() {return isGotoAny() ? Intl.intl("Goto Any Exit") : super.getName();}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
	@Override
	public boolean isTerminal() {return true;}
	@Override
	public IDestination getDestination() {
		final Set<IEgressComp> comps = new LinkedHashSet<>(get(PROP_EXITS));
		final MerlinData d = MerlinData.getActive();
		// With no exits chosen and no active model, comps stays empty and the destination is
		// unreachable from any start.
		if (comps.isEmpty() && d != null) for (IEgressConnector c : d.getAllExits()) comps.add(c);
		return new CompDestination(getName(), comps);
	}
}
