/*
 * An action with no settings besides its name; the generic property API exposes only NAME.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import thunderheadeng.util.Sets;

/** Let go of the assistants helping this occupant. */
public class DetachAssistants extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);
	public DetachAssistants() {super(Intl.intl("Detach Assistants"));}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
