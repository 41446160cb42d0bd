package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.ITopologyObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * An occupant placed in the model. It has its own profile, whose parent is the profile chosen for it: values
 * set on its own profile override the chosen one for this occupant only. Its seeds make its distributed
 * values (speed, size...) the same every time they are drawn.
 */
public class EgressAgent extends NamedMerlinObj implements ICompElement, IRestorable, ITopologyObj, thunderheadeng.geometry.IMutableGeomSrc {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<OccProfile> PROFILE = new IPropertySet.Prop<>("EgressAgent.PROFILE", null);
	public static final IPropertySet.Prop<Behavior> BEHAVIOR = new IPropertySet.Prop<>("EgressAgent.BEHAVIOR", null);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, MerlinData.ENABLED, PROFILE, BEHAVIOR);

	private Point3d d_loc;
	private OccProfile d_profile;
	private Behavior d_behavior;
	private long d_profileSeed = OccProfile.newSeed();
	private long d_orientSeed = OccProfile.newSeed();
	private boolean d_enabled = true;
	private boolean d_visible = true;
	/** the exit chosen in files before version 9, and the exits chosen before version 17 */
	private Object d_pre9Exit;
	private Set<EgressDoor> d_pre17Exits;
	/** the component the occupant stands in, as found by the last topology update */
	private IEgressOccupiable d_room;
	private transient boolean d_roomStale;

	/** an occupant with no profile or behavior chosen yet */
	public EgressAgent(String name, Point3d loc) {this(name, loc, null, null);}
	public EgressAgent(String name, Point3d loc, OccProfile profile, Behavior behavior) {
		super(name);
		d_loc = new Point3d(loc);
		d_profile = new OccProfile(profile);
		d_behavior = behavior;
		d_roomStale = true;
	}

	public Point3d getLocation() {return d_loc;}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		Point3d p = new Point3d(d_loc);
		m.transform(p);
		setLocation(p);
	}
	public void setLocation(Point3d p) {
		d_loc = new Point3d(p);
		d_roomStale = true;
		changedEvt(MerlinData.TOPOLOGY);
	}
	/** this occupant's own profile (its parent is the profile chosen for it) */
	public OccProfile getProfile() {return d_profile;}
	public void setProfile(OccProfile p) {
		d_profile = p;
		changedEvt(PROFILE);
	}
	public void setProfileParent(OccProfile p) {
		d_profile.setProfParent(p);
		changedEvt(PROFILE);
	}
	public Behavior getBehavior() {return d_behavior;}
	public void setBehavior(Behavior b) {
		d_behavior = b;
		changedEvt(BEHAVIOR);
	}
	public long getProfileSeed() {return d_profileSeed;}
	public long getOrientSeed() {return d_orientSeed;}
	public void setProfileSeed(long seed) {
		d_profileSeed = seed;
		changedEvt(PROFILE);
	}
	public void setOrientSeed(long seed) {
		d_orientSeed = seed;
		changedEvt(PROFILE);
	}
	/** draws new random seeds for the distributed profile values and the orientation */
	public void newSeeds() {
		d_profileSeed = OccProfile.newSeed();
		d_orientSeed = OccProfile.newSeed();
		changedEvt(PROFILE);
	}
	public boolean isEnabled() {return d_enabled;}
	public void setEnabled(boolean e) {
		d_enabled = e;
		changedEvt(MerlinData.ENABLED);
	}
	public boolean isVisible() {return d_visible;}
	/** reports that the profile values seen by this occupant changed */
	public void updateProps() {changedEvt(PROFILE);}

	/** this occupant's draw of a distributed profile value */
	public UnitDouble getProfileProp(OccProfile.Prop<ICurve> p) {return calcDistributedProfileVal(p, new Random());}
	/** this occupant's draw of a distributed length, time... */
	public UnitDouble getProperty(OccProfile.Prop<ICurve> p) {return getProfileProp(p);}
	/** a profile value as this occupant sees it */
	public <T> T getProfileProp(IPropertySet.Prop<T> p) {return d_profile.getProperty(p);}
	public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> p, Random r) {return d_profile.getDistVal(p, r, d_profileSeed);}

	public <T> void setProperty(IPropertySet.Prop<T> p, T v) {
		if (p == PROFILE) setProfileParent((OccProfile) v);
		else if (p == BEHAVIOR) setBehavior((Behavior) v);
		else {
			d_profile.setProperty(p, v);
			changedEvt(p);
		}
	}
	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == NAME) return getName();
		if (key == MerlinData.ENABLED) return d_enabled;
		if (key == MerlinData.VISIBILITY) return d_visible;
		if (key == PROFILE) return d_profile.getProfParent();
		if (key == BEHAVIOR) return d_behavior;
		if (key instanceof IPropertySet.Prop) return d_profile.getProperty((IPropertySet.Prop<?>) key);
		return NOT_SUPPORTED;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		if (key == NAME) setName((String) val);
		else if (key == MerlinData.ENABLED) setEnabled((Boolean) val);
		else if (key == MerlinData.VISIBILITY) {
			d_visible = (Boolean) val;
			changedEvt(key);
		} else if (key instanceof IPropertySet.Prop) setProperty((IPropertySet.Prop<T>) key, val);
	}

	/** the component the occupant stands in, or null */
	public IEgressOccupiable getRoom() {
		final MerlinData d = MerlinData.getActive();
		if (d_roomStale && d != null) updateTopology(d);
		return d_room;
	}
	/** finds the component the occupant stands in */
	@Override
	public void updateTopology(MerlinData data) {
		d_room = RoomUtil.findContaining(data, d_loc);
		d_roomStale = false;
	}
	/** where the occupant stands, and what it overlaps */
	public OccLocation getLocInfo() {
		final MerlinData d = MerlinData.getActive();
		if (d == null) return new OccLocation(null, false, false, null);
		final IEgressOccupiable room = getRoom();
		final double r = radius(this);
		final boolean walls = room != null && RoomUtil.distanceToBoundary(RoomUtil.getLoops(room), d_loc) < r - 1e-6;
		final OccProfile.CompRestrictions cr = d_profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		final boolean rejected = room != null && OccProfile.CompRestrictions.isAcceptableType(room.getClass()) && !cr.isAccepted(room);
		final List<EgressAgent> over = new ArrayList<>();
		for (EgressAgent a : d.agents.flatten(EgressAgent.class)) {
			if (a == this || !a.isEnabled() || Math.abs(a.d_loc.z - d_loc.z) > 0.5) continue;
			if (Math.hypot(a.d_loc.x - d_loc.x, a.d_loc.y - d_loc.y) < r + radius(a) - 1e-6) over.add(a);
		}
		return new OccLocation(room, walls, rejected, over);
	}
	private static double radius(EgressAgent a) {
		final UnitDouble d = a.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
		return d.getValue(SI.METER) / 2;
	}

	/** the exit object of a file before version 9, once */
	public Object getAndClearPre9ExitObj() {
		final Object o = d_pre9Exit;
		d_pre9Exit = null;
		return o;
	}
	/** the exits of a file before version 17, once */
	public Set<EgressDoor> getAndClearPre17Exits() {
		final Set<EgressDoor> s = d_pre17Exits;
		d_pre17Exits = null;
		return s;
	}

	@Override
	public Object getRestoreObj() {
		try {
			final EgressAgent a = (EgressAgent) clone();
			a.d_loc = new Point3d(d_loc);
			a.d_profile = d_profile.clone();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof EgressAgent)) return;
		final EgressAgent a = (EgressAgent) o;
		pauseUpdates();
		setName(a.getName());
		d_loc = new Point3d(a.d_loc);
		d_profile.restoreFrom(a.d_profile);
		d_behavior = a.d_behavior;
		d_profileSeed = a.d_profileSeed;
		d_orientSeed = a.d_orientSeed;
		d_enabled = a.d_enabled;
		d_visible = a.d_visible;
		d_roomStale = true;
		changedEvt(MerlinData.TOPOLOGY);
		resumeUpdates();
	}
}
