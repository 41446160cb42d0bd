/* Stand-in for the simulator engine (inferno.sim): a group template. */
package inferno.sim;

import java.awt.Color;
import java.util.Map;
import thunderheadeng.util.stat.ICurve;

public class OccGroupType implements IOccGroup {
	public static class GroupCreationData {
		public final ICurve prefNumberOfMembers, minNumberOfMembers;
		public final boolean allowSmallerGroups;

		public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
	}

	private final int d_id;
	private final double d_maxDist, d_slowdown;
	private final boolean d_reqLeader;
	private final Color d_color;
	public final ICurve minNumberOfMembers, prefNumberOfMembers;
	public final boolean allowSmallerGroups, useExactDistCalc, specifyProfiles, restrictRoom, isNoGroupType;
	public final double heightMultiplier;
	public final Map<OccProfileSim, GroupCreationData> profileMap;
	public final OccProfileSim leaderProfile;

	public OccGroupType(int id, double maxDist, double slowdown, boolean reqLeader, ICurve min, ICurve pref,
			boolean allowSmallerGroups, boolean useExactDistCalc, double heightMultiplier, boolean specifyProfiles,
			Map<OccProfileSim, GroupCreationData> profileMap, OccProfileSim leaderProfile, boolean restrictRoom, Color color,
			boolean isNoGroupType) {
		d_id = id;
		d_maxDist = maxDist;
		d_slowdown = slowdown;
		d_reqLeader = reqLeader;
		minNumberOfMembers = min;
		prefNumberOfMembers = pref;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactDistCalc = useExactDistCalc;
		this.heightMultiplier = heightMultiplier;
		this.specifyProfiles = specifyProfiles;
		this.profileMap = profileMap;
		this.leaderProfile = leaderProfile;
		this.restrictRoom = restrictRoom;
		d_color = color;
		this.isNoGroupType = isNoGroupType;
	}

	@Override public double getMaxDistance() { return d_maxDist; }
	@Override public double getSlowdownTime() { return d_slowdown; }
	@Override public boolean requiresLeader() { return d_reqLeader; }
	@Override public Color getColor() { return d_color; }
	@Override public int getID() { return d_id; }
}
