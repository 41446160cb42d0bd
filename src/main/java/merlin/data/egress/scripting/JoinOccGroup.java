/*
 * Places the occupant in a movement group, either as a member or as its leader. The kind is fixed
 * at construction in the final type field, while the group is a property whose default is null.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.OccGroupObj;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Join a movement group, as a member or as its leader. */
public class JoinOccGroup extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	public enum Type {
		/**
		 * Each desc is both the default action name passed to the constructor and the text
		 * toString shows.
		 */
		JOIN_GROUP(Intl.intl("Join Group")), LEAD_GROUP(Intl.intl("Lead Group"));
		public final String desc;
		Type(String desc) {this.desc = desc;}
		@Override public String toString() {return desc;}
	}
	public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_GROUP);

	/**
	 * Not a property, so the generic property API cannot change it, and restoreFrom in the base
	 * class does not copy it.
	 */
	public final Type type;
	public JoinOccGroup(Type type, OccGroupObj group) {
		super(type.desc);
		this.type = type;
		set(PROP_GROUP, group);
	}
	public OccGroupObj getGroup() {return get(PROP_GROUP);}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
