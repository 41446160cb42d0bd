/* Stand-in for the simulator engine (inferno.sim): an occupant source. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.value.IFunction1d;
import java.util.Collection;
import java.util.Collections;
import thunderheadeng.geometry.AABox;
import thunderheadeng.util.stat.IUrn;

public class OccSource {
	private final String d_name;
	private final AABox d_bounds;
	private final IFunction1d d_flowrate;
	private final IUrn<OccProfileSim> d_profiles;
	private final IUrn<BehaviorSim> d_behaviors;
	private final boolean d_enforce;
	private final ANode d_comp;
	private final IUrn<OccGroupType> d_groups;

	public OccSource(String name, AABox bounds, IFunction1d flowrate, IUrn<OccProfileSim> profiles, IUrn<BehaviorSim> behaviors,
			boolean enforce, ANode comp, IUrn<OccGroupType> groups, KB kb) {
		d_name = name;
		d_bounds = bounds;
		d_flowrate = flowrate;
		d_profiles = profiles;
		d_behaviors = behaviors;
		d_enforce = enforce;
		d_comp = comp;
		d_groups = groups;
	}

	public String getName() { return d_name; }
	public AABox getBounds() { return d_bounds; }
	public IFunction1d getFlowrate() { return d_flowrate; }
	public IUrn<OccProfileSim> getProfileUrn() { return d_profiles; }
	public IUrn<BehaviorSim> getBehaviorUrn() { return d_behaviors; }
	public IUrn<OccGroupType> getGroupUrn() { return d_groups; }
	public boolean isEnforceFlowrate() { return d_enforce; }
	public ANode getComponent() { return d_comp; }
	public Collection<OccProfileSim> getProfiles() { return d_profiles == null ? Collections.emptySet() : d_profiles.getWeights().keySet(); }
	public Collection<OccProfileSim> getAllProfiles() { return getProfiles(); }
	public Collection<BehaviorSim> getBehaviors() { return d_behaviors == null ? Collections.emptySet() : d_behaviors.getWeights().keySet(); }
}
