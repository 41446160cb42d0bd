/*
 * Records which assisted-evacuation team the occupant joins, stored under TEAM, whose default is
 * null.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Join a team and assist the occupants that wait for it. */
public class AssistOccupants extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<AssistedEvacTeam> TEAM = new IPropertySet.Prop<>("AssistOccupants.TEAM", null);
	/**
	 * NAME and TEAM are the only keys the generic property API reads or writes for this action.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TEAM);

	public AssistOccupants(AssistedEvacTeam team) {
		super(Intl.intl("Assist Occupants"));
		set(TEAM, team);
	}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
