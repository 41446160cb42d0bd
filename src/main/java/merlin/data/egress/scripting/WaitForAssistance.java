package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Wait until a member of one of the teams (any team if none are given) comes to assist. */
public class WaitForAssistance extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = new IPropertySet.Prop<>("WaitForAssistance.TEAMS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TEAMS);

	public WaitForAssistance(Set<AssistedEvacTeam> teams) {
		super(Intl.intl("Wait for Assistance"));
		set(TEAMS, new LinkedHashSet<>(teams));
	}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
