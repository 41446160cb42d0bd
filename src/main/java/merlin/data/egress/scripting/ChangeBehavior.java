/*
 * An action that switches to another behavior chosen from a weighted urn stored under
 * PROP_BEHAVIOR_DIST in a PropertySet. Its display name is derived from the urn's targets, and
 * setName does nothing. Recursive helpers search the targets, and their targets in turn, for a
 * terminal behavior.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction
{
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unchecked") // this has got to be a Prop<IUrn<Behavior>>, even with erasure
	public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop("ChangeBehavior.BEHAVIOR_DIST", null); //$NON-NLS-1$
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_BEHAVIOR_DIST);
	/**
	 * restoreFrom copies every property in this list.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);
	
	/**
	 * A null urn is accepted; getAllTargetBehaviors then reports no targets.
	 */
	public ChangeBehavior(IUrn<Behavior> a_behaviorSet) {
		setProperty(PROP_BEHAVIOR_DIST, a_behaviorSet);
	}

	@Override
	public Set<Object> getPropTypes(int a_mask) { return PROP_TYPES; }

	private PropertySet d_props = new PropertySet();
	
	@Override
	public <T> void setProperty(Object a_key, T a_val)
	{
		// NAME is routed to setName, which is a no-op. Other keys are ignored.
		if (a_key instanceof IPropertySet.Prop)
			set((IPropertySet.Prop) a_key, a_val);
		else if (a_key == NAME)
			setName((String) a_val);
	}

	public <T> void set(IPropertySet.Prop<T> a_prop, T a_val)
	{
		// An unchanged value returns early, so no change event fires for it.
		if (Objects.equals(a_val, d_props.get(a_prop))) return;
		d_props.setIfNotDefault(a_prop, a_val);
		changedEvt(a_prop);
	}

	@Override
	public Object getProperty(Object a_key)
	{
		if (a_key instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop) a_key);
		else if (a_key == NAME)
			return getName();
		else
			return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> a_key)
	{
		return (T) d_props.get(a_key);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void restoreFrom(Object a_src) {
		// A source of another type is ignored. Each property in ALL_PROPS is copied between
		// pauseUpdates and resumeUpdates, without the per-property events that set fires.
		if (! (a_src instanceof ChangeBehavior)) return;
		ChangeBehavior src = (ChangeBehavior) a_src;
		pauseUpdates();
		for (IPropertySet.Prop prop : ALL_PROPS)
			d_props.setIfNotDefault(prop, src.d_props.get(prop));
		resumeUpdates();
	}
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	
	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public Object clone()
	{
		// Clone the distribution
		IUrn<Behavior> dist = get(PROP_BEHAVIOR_DIST);
		// Passes an urn rebuilt from the weights by UrnUtil.newUrn instead of the same urn object.
		if (dist != null)
			dist = UrnUtil.newUrn(dist.getWeights());

		return new ChangeBehavior(dist);
	}
	
	@Override
	public String getName() {
		Set<Behavior> allTargets = getAllTargetBehaviors();
		// With one target named "Wander", the name is "Change Behavior <Wander>". With zero or
		// several targets, the plain label is used.
		if (1 == allTargets.size())
			return String.format(Intl.intl("Change Behavior <%s>"), 
					allTargets.iterator().next().getName());
		else
			return Intl.intl("Change Behavior");
	}

	@Override
	public void setName(String a_name) {}
	
	public boolean isAnyTargetBehaviorTerminal() {
		return isAnyTargetBehaviorTerminal(new HashSet<Behavior>());
	}
	
	/**
	 * The shared a_visited set means each behavior is checked once, so cycles among change
	 * behaviors end. Example: A→B→A with no terminal action in either returns false after visiting
	 * A and B.
	 */
	private boolean isAnyTargetBehaviorTerminal(Set<Behavior> a_visited) {
		for (Behavior b : getAllTargetBehaviors()) {
			if (!a_visited.add(b)) continue;
			if (b.isTerminal()) return true;
			for (ChangeBehavior child : b.flatten(ChangeBehavior.class))
				if (child.isAnyTargetBehaviorTerminal(a_visited)) return true;
		}
		
		return false;
	}
	
	public Set<Behavior> getAllTargetBehaviors() {
		IUrn<Behavior> dist = get(PROP_BEHAVIOR_DIST);
		// The targets are the keys of the urn's weight map, returned as an unmodifiable set, or an
		// empty set when there is no urn.
		return dist != null ? Collections.unmodifiableSet(dist.getWeights().keySet()) : Collections.emptySet();
	}
}
