/*
 * Describes a movement group template. Its properties give preferred and minimum group sizes as
 * curves, whether smaller groups are allowed, optional per-profile sizes, a zone height multiplier
 * and a distance option. getGroupCreationData turns these properties into a GroupCreationDataObj;
 * when PROP_SPECIFY_PROFILES is set, it samples each profile's curves with the caller's Random.
 * Each template keeps a NameGenerator whose base name follows the template name, so groups made
 * from it are named "template_" plus a suffix. OccGroupTypeComp is the composite that holds
 * templates, together with a separate "Ungrouped" instance.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

/**
 * A template describing Group creation. 
 *
 */

public class OccGroupTypeObj 
extends OccGroupObj
implements Serializable
{
        static final long serialVersionUID = 1L;
        
	// props
        public static final IPropertySet.Prop<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = new IPropertySet.Prop<ICurve>(
			"OccGroupObj.MIN_NUMBER_OF_MEMBERS",
			new ConstantCurve(new UnitDouble(1., Unit.ONE)));
	
        public static final IPropertySet.Prop<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = new IPropertySet.Prop<ICurve>(
			"OccGroupObj.PREF_NUMBER_OF_MEMBERS",
			new ConstantCurve(new UnitDouble(2., Unit.ONE)));
	
        public static final IPropertySet.Prop<Boolean> PROP_ALLOW_SMALLER_GROUPS = new IPropertySet.Prop<Boolean>(
			"OccGroupObj.ALLOW_SMALLER_GROUPS", // enables finding alternative groups when a sampled preferred size cannot be found
			true);

    public static final IPropertySet.Prop<Boolean> PROP_USE_EXACT_DIST_CALCULATION = new IPropertySet.Prop<Boolean>(
        "OccGroupObj.USE_EXACT_DIST_CALCULATION", // enables using exact distance calculations on geometry instead of grid-based distance calculations
        true);

        public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT_MULTIPLIER = new IPropertySet.Prop<UnitDouble>(
			"OccGroupObj.HEIGHT_MULTIPLIER",
			new UnitDouble(10., Unit.ONE)); // determines the height of the group zones (expressed in units of walker height)

        /**
         * Value is a map of Profile -> Group Creation Data Obj Map
         */
        public static final IPropertySet.Prop<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA = new IPropertySet.Prop<Map<OccProfile, GroupCreationDataObj>>(
			"OccGroupObj.PROFILE_DATA",
			new LinkedHashMap<OccProfile, GroupCreationDataObj>());

        public static final IPropertySet.Prop<Boolean> PROP_SPECIFY_PROFILES = new IPropertySet.Prop<Boolean>(
                        "OccGroupObj.SPECIFY_PROFILES",
                        false);
    
        public static final IPropertySet.Prop<OccProfile> PROP_LEADER_PROFILE = new IPropertySet.Prop<OccProfile>(
                        "OccGroupObj.LEADER_PROFILE",
                        null);

        /**
         * Starts with this class's public static props; the static block adds those of
         * OccGroupObj, and getPropTypes returns the combined set when MerlinUtil.test(scope, 1)
         * holds.
         */
        public static final Set<Object> PROP_TYPES = new HashSet<Object>(
			IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class));
	
	static {
		PROP_TYPES.addAll(
				IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class));
	}

	

	/**
	 * Uses the template name plus "_" as its base; it is created on demand by
	 * initNewGroupNameGenerator and renamed by setName.
	 */
	private NameGenerator newGroupNameGenerator;

	
	
	
	public OccGroupTypeObj() {
		super();
		initNewGroupNameGenerator();
		setRandomColor();
	}
	
	@Override
	public Set<Object> getPropTypes(int scope) {
		if (MerlinUtil.test(scope, 1))
			return PROP_TYPES;
		return super.getPropTypes(scope);
	}
	
	/**
	 * Generates a new group name and registers it with the new group name
	 * generator so that this name won't be given to another group created
	 * from this template in the future.
	 */
	public String createNewGroupName() {
		// Creates the generator if the field is null and does nothing otherwise, so generateName
		// always has a generator to call.
		initNewGroupNameGenerator();
		String name = newGroupNameGenerator.generateName();
		// Once registered, the name is skipped by later calls, so two groups from this template
		// never receive the same generated name.
		newGroupNameGenerator.registerName(name);
		return name; 
	}

	private void initNewGroupNameGenerator() {
		if (newGroupNameGenerator != null) return;
		newGroupNameGenerator = new NameGenerator(getName()+"_");		
	}
	
	@Override
	public OccGroupTypeObj clone() {
		OccGroupTypeObj clone = (OccGroupTypeObj)super.clone();
		// The field is cleared first so initNewGroupNameGenerator builds a new generator for the
		// clone rather than keeping the source's one with its registered names.
		clone.newGroupNameGenerator = null;
		clone.initNewGroupNameGenerator();
		return clone;
	}
	
	public GroupCreationDataObj getGroupCreationData(Random random) {
		boolean specifyProfiles = getProperty(PROP_SPECIFY_PROFILES);

		// With no per-profile sizes, the template-level curves are passed on unsampled, and the
		// per-profile count maps stay null.
		if (!specifyProfiles) {
			return new GroupCreationDataObj(
					getProperty(PROP_PREF_NUMBER_OF_MEMBERS),
					getProperty(PROP_ALLOW_SMALLER_GROUPS),
					getProperty(PROP_MIN_NUMBER_OF_MEMBERS));
		}

		int minNumberOfMembers = 0;
		int prefNumberOfMembers = 0;

		Map<OccProfile, GroupCreationDataObj> profileData = getProperty(PROP_PROFILE_DATA);
		profileData = discretizeCurves(profileData);

		//Compute # of members according to the profiles distributions
		Map<OccProfile, Integer> profilePrefCounts = new LinkedIdentityHashMap<OccProfile, Integer>();
		Map<OccProfile, Integer> profileMinCounts = new LinkedIdentityHashMap<OccProfile, Integer>();
		for (OccProfile profile : profileData.keySet()) {

			// compute sub-counts for this profile
			GroupCreationDataObj data = profileData.get(profile);
			// Each profile's preferred curve is sampled once and rounded to a whole number of
			// members.
			int pref = (int)Math.round(data.prefNumberOfMembers.getValue(random).get(Unit.ONE));
			prefNumberOfMembers+=pref;
			// The minimum is capped at the preferred count: preferred 3 with a sampled minimum of
			// 5 gives 3. If smaller groups are off for that profile, the minimum equals the
			// preferred count.
			int min = data.allowSmallerGroups?
							Math.min(
									(int)Math.round(data.minNumberOfMembers.getValue(random).get(Unit.ONE)),
									pref)
									:pref;
			minNumberOfMembers+=min;

			// store sub-counts for invocation of IntermixedGroupOccFactory
			profilePrefCounts.put(profile, pref);
			profileMinCounts.put(profile, min);
		}

		// Example: profile A with pref 2 and min 1, plus profile B with pref 3 and min 3, gives
		// constant curves of 5 and 4. Smaller groups are allowed because the totals differ, that
		// is, because some profile's minimum fell below its preferred count.
		GroupCreationDataObj data = new GroupCreationDataObj(
				new ConstantCurve(new UnitDouble(prefNumberOfMembers, Unit.ONE)),
				prefNumberOfMembers!=minNumberOfMembers, // allow smaller groups
						new ConstantCurve(new UnitDouble(minNumberOfMembers, Unit.ONE)));
		data.profilePrefCounts = profilePrefCounts;
		data.profileMinCounts = profileMinCounts;
		return data;
	}

	private Map<OccProfile, GroupCreationDataObj> discretizeCurves(
			Map<OccProfile, GroupCreationDataObj> profileData) {
		if(profileData == null) return null;
		
		Map<OccProfile, GroupCreationDataObj> discretizedProfileData = new LinkedHashMap<OccProfile, GroupCreationDataObj>();
		
		for (OccProfile profile : profileData.keySet()) {
			GroupCreationDataObj data = profileData.get(profile);
			ICurve pref = discretizeCurve(data.prefNumberOfMembers);
			ICurve min = discretizeCurve(data.minNumberOfMembers);
			discretizedProfileData.put(profile, 
					new GroupCreationDataObj(pref, data.allowSmallerGroups, min));
		}
		
		return discretizedProfileData;
	}

	/**
	 * Shifts curve bounds to half-unit positions so that samples, once rounded by Math.round, fall
	 * on whole member counts within the range. For example, min 1.0 becomes 0.5, min 1.3 becomes
	 * 1.5, and max 4.0 or 4.7 becomes 4.5.
	 */
	private static ICurve discretizeCurve(ICurve curve) {
		if(curve == null) return null;
		// A constant already yields one value, so it is returned as is; a null curve also passes
		// through.
		if(curve instanceof ConstantCurve) return curve;
		
		// Bounds are read in the unit of the curve's average, so the new bounds keep that unit.
		Unit<?> unit = curve.getAvg().getUnit();
		double min = curve.getMin().get(unit);
		double max = curve.getMax().get(unit);
		
		min = min == Math.floor(min)? min - 0.5 : Math.floor(min) + 0.5;
		max = Math.floor(max) + 0.5;
		
		UnitDouble newMin = new UnitDouble(min, unit);
		UnitDouble newMax = new UnitDouble(max, unit);
		
		ICurve discretized = null;
		// Normal and log-normal curves keep their original mean and standard deviation and change
		// only their bounds; any other curve type yields null.
		if(curve instanceof UniformCurve)
			discretized = new UniformCurve(newMin, newMax);
		else if(curve instanceof StdNormCurve)
			discretized = new StdNormCurve(newMin, newMax, 
					curve.getAvg(), ((StdNormCurve)curve).getStdDev());
		else if(curve instanceof LogNormCurve)
			discretized = new LogNormCurve(newMin, newMax, 
					curve.getAvg(), ((LogNormCurve)curve).getStDev());
		else
			assert(false);
		
		return discretized;
	}
	
	@Override
	public void setName(String newName) {
		// The generator is created first if needed so its base name can follow the new template
		// name; later group names become "newName_" plus a suffix.
		initNewGroupNameGenerator();
		newGroupNameGenerator.setBaseName(newName+"_");
		super.setName(newName);
	}

    public Set<OccProfile> getAllProfiles() {
        // Returns an empty set unless per-profile sizes are specified. Otherwise it collects, in
        // stored order, the profiles whose preferred-size maximum passes theUtil.gt0 against 0.
        if (!getProperty(PROP_SPECIFY_PROFILES))
            return Collections.emptySet();
            Set<OccProfile> profiles = new LinkedHashSet<OccProfile>();
            for (Map.Entry<OccProfile, GroupCreationDataObj> entry : getProperty(PROP_PROFILE_DATA).entrySet()) {
                if (theUtil.gt0(entry.getValue().prefNumberOfMembers.getMax().get(Unit.ONE), 0.)) {
                    profiles.add(entry.getKey());
                }
            }
            return profiles;
        }
	
	/**
	 * This class holds the SimObj properties that are used by the group occ
	 * factory when instantiating groups.
	 *
	 */
	public static class GroupCreationDataObj
	implements Serializable {

                static final long serialVersionUID = 1L;
                
		/**
		 * The three size settings are final. The two count maps stay null except when
		 * getGroupCreationData fills them on the per-profile path.
		 */
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

                /**
                 * Number of members of a group for each profile when PROP_SPECIFY_PROFILES is true.
                 */
                public Map<OccProfile, Integer> profilePrefCounts;

                /**
                 * Minimum Number of members of a group for each profile when PROP_SPECIFY_PROFILES is true.
                 */
                public Map<OccProfile, Integer> profileMinCounts;

		public GroupCreationDataObj(ICurve prefNumberOfMemebers,
				boolean allowSmallerGroups, ICurve minNumberOfMemebers) {
			super();
			this.prefNumberOfMembers = prefNumberOfMemebers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMemebers;
		}
		
		public GroupCreationDataObj(OccGroupTypeObj groupTemplate) {
			this.prefNumberOfMembers = groupTemplate.getProperty(PROP_PREF_NUMBER_OF_MEMBERS);
			this.allowSmallerGroups = groupTemplate.getProperty(PROP_ALLOW_SMALLER_GROUPS);
			this.minNumberOfMembers = groupTemplate.getProperty(PROP_MIN_NUMBER_OF_MEMBERS);
			// profileMinCounts is not assigned here, so it keeps its default null.
			this.profilePrefCounts = null;
		}
                
                /**
                 * Creation data for a profile without groups.
                 */
                public GroupCreationDataObj(OccProfile profile) {
                    // Zero-size constants with smaller groups off describe a profile that
                    // contributes no members to a group.
                    this.prefNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
                    this.allowSmallerGroups = false;
                    this.minNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
                    this.profilePrefCounts = null;
                }
	}
	
	/**
	 * The composite type for a group occ type obj. Retains a single instance
	 * representing "no groups" for convenience.
	 *
	 */
	public static class OccGroupTypeComp
	extends Composite<OccGroupTypeObj> {
		
                static final long serialVersionUID = 4200385297076337319L;

		/**
		 * A public, mutable instance kept outside the member list; OccSourceBuilder uses it as the
		 * default group template of a new occupant source.
		 */
		public OccGroupTypeObj NO_GROUP_TYPE;

		public OccGroupTypeComp() {
			this(Intl.intl("Movement Group Templates"));
		}
			
		public OccGroupTypeComp(String name) {
			super(name);
			initNoGroupType();
		}
		
		public void initNoGroupType() {
			NO_GROUP_TYPE = new OccGroupTypeObj();
			NO_GROUP_TYPE.setName(Intl.intl("Ungrouped"));
			// A preferred size of 1 together with the default minimum of 1 makes each ungrouped
			// occupant a group of one.
			NO_GROUP_TYPE.setProperty(PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(1., Unit.ONE)));
		}
		
		@Override
		public Composite<?> newGroup(String name) {
			return new OccGroupTypeComp(name);
		}
		
		@Override
		public Object getProperty(Object key) {
			// The name property is answered from the composite's own name rather than from the
			// stored properties.
			if (key == OccGroupObj.PROP_NAME) return getName();
			else return super.getProperty(key);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Movement Group Template Group");
		}
		
		public void restoreFrom(OccGroupTypeComp src) {
			super.restoreFrom(src);
			
			// restore the NO_GROUP_TYPE field
			this.NO_GROUP_TYPE = src.NO_GROUP_TYPE;
			if (NO_GROUP_TYPE == null) {
				initNoGroupType();
			}
		}
		
	}



}
