/*
 * An action that switches the occupant profile to one chosen from a weighted urn stored under
 * PROP_PROFILE_DIST in a PropertySet. Its property access, restore and clone mirror the
 * behavior-changing action, and its display name is derived from the urn's target profiles.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction
{
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unchecked") // this has got to be a Prop<IUrn<OccProfile>>, even with erasure
	public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new IPropertySet.Prop("ChangeProfile.PROFILE_DIST", null); //$NON-NLS-1$
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_PROFILE_DIST);
	/**
	 * restoreFrom copies every property in this list.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);
	
	/**
	 * A null urn is accepted; getAllTargetProfiles then returns an empty set.
	 */
	public ChangeProfile(IUrn<OccProfile> a_behaviorSet) {
		setProperty(PROP_PROFILE_DIST, a_behaviorSet);
	}

	@Override
	public Set<Object> getPropTypes(int a_mask) { return PROP_TYPES; }

	private PropertySet d_props = new PropertySet();
	
	@Override
	public <T> void setProperty(Object a_key, T a_val)
	{
		// NAME goes to setName, which ignores it. Other non-Prop keys are dropped.
		if (a_key instanceof IPropertySet.Prop)
			set((IPropertySet.Prop) a_key, a_val);
		else if (a_key == NAME)
			setName((String) a_val);
	}

	public <T> void set(IPropertySet.Prop<T> a_prop, T a_val)
	{
		// An equal value returns early, so no change event fires.
		if (Objects.equals(a_val, d_props.get(a_prop))) return;
		d_props.setIfNotDefault(a_prop, a_val);
		changedEvt(a_prop);
	}

	@Override
	public Object getProperty(Object a_key)
	{
		// Keys that are neither a Prop nor NAME yield NOT_SUPPORTED.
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
		// A source of another type is ignored. The properties are copied between pauseUpdates and
		// resumeUpdates without per-property events.
		if (! (a_src instanceof ChangeProfile)) return;
		ChangeProfile src = (ChangeProfile) a_src;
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
		IUrn<OccProfile> dist = get(PROP_PROFILE_DIST);
		// The urn is rebuilt from its weights by UrnUtil.newUrn instead of passing the same urn
		// object.
		if (dist != null)
			dist = UrnUtil.newUrn(dist.getWeights());

		return new ChangeProfile(dist);
	}
	
	@Override
	public String getName() {
		Set<OccProfile> allTargets = getAllTargetProfiles();
		// With exactly one profile the name includes it; otherwise the plain label is used.
		if (1 == allTargets.size())
			return String.format(Intl.intl("Change Profile <%s>"), 
					allTargets.iterator().next().getName());
		else
			return Intl.intl("Change Profile");
	}

	@Override
	public void setName(String a_name) {}
	
	public Set<OccProfile> getAllTargetProfiles() {
		IUrn<OccProfile> dist = get(PROP_PROFILE_DIST);
		// Returns the keys of the urn's weight map, wrapped unmodifiable, or an empty set when
		// there is no urn.
		return dist != null ? Collections.unmodifiableSet(dist.getWeights().keySet()) : Collections.emptySet();
	}
}
