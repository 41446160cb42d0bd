/*
 * Sends occupants to a point, stored together with an arrival radius whose default is 0.25. The
 * destination is the one room containing the point. That room is found by RoomUtil.findContaining
 * and cached until the location changes. Setting or transforming the location marks the cache
 * stale and fires a topology change event. Clone and restore copy the point, so no two actions
 * share one.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ITopologyObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Walk to a point, until within the arrival radius of it. */
public class GotoWaypoint extends ABehaviorAction implements IDestinationAction, ITopologyObj, thunderheadeng.geometry.IMutableGeomSrc {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<UnitDouble> PROP_ARRIVE_RADIUS = new IPropertySet.Prop<>("GotoWaypoint.ARRIVE_RADIUS", SIUS.newud(0.25, 0));
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_ARRIVE_RADIUS);

	private Point3d d_loc;
	/** the component the point lies in, as found by the last topology update */
	private IEgressOccupiable d_room;
	/**
	 * Being transient, this reads false after deserialization, so the serialized d_room is used
	 * until the next topology update.
	 */
	private transient boolean d_roomStale;

	public GotoWaypoint(Point3d loc) {
		super(Intl.intl("Goto Waypoint"));
		// Copied, so changing the caller's point later does not move the waypoint.
		d_loc = new Point3d(loc);
		d_roomStale = true;
	}
	public Point3d getLocation() {return d_loc;}
	public void setLocation(Point3d p) {
		d_loc = new Point3d(p);
		d_roomStale = true;
		changedEvt(MerlinData.TOPOLOGY);
	}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		final Point3d p = new Point3d(d_loc);
		m.transform(p);
		setLocation(p);
	}
	public UnitDouble getArriveRadius() {return get(PROP_ARRIVE_RADIUS);}
	/** the component the point lies in, or null */
	public IEgressOccupiable getRoom() {
		final MerlinData d = MerlinData.getActive();
		// With no active model, a stale cache is returned as it stands, possibly null.
		if (d_roomStale && d != null) updateTopology(d);
		return d_room;
	}
	@Override
	public void updateTopology(MerlinData data) {
		d_room = RoomUtil.findContaining(data, d_loc);
		d_roomStale = false;
	}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
	@Override
	public IDestination getDestination() {
		final IEgressOccupiable r = getRoom();
		// If no room contains the point, the component set is empty and every start is reported
		// unreachable.
		return new CompDestination(getName(), r == null ? Collections.emptySet() : Collections.singleton(r));
	}
	@Override
	public Object clone() {
		final GotoWaypoint w = (GotoWaypoint) super.clone();
		// getLocation hands out the stored point itself, so a shared point would let an edit
		// through one copy show in the other.
		w.d_loc = new Point3d(d_loc);
		return w;
	}
	@Override
	public void restoreFrom(Object o) {
		// Restored before super.restoreFrom, so the change event it fires already sees the
		// restored point and the stale flag.
		if (o instanceof GotoWaypoint) d_loc = new Point3d(((GotoWaypoint) o).d_loc);
		d_roomStale = true;
		super.restoreFrom(o);
	}
}
