/*
 * A door is a segment linked to up to two rooms; updateTopology finds the rooms whose boundary
 * touches the segment and relinks the door, and a door with exactly one room counts as an exit.
 * setRooms keeps the links with the rooms in step by unlinking the old rooms before linking the
 * new ones, then fires a TOPOLOGY event. Width is read from the segment and set by resizing it
 * about its midpoint. For one-way states, adjustForDoor turns the state's direction into the
 * normal across the door on that side.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.ITopologyObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.value.IVariant;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** A door: a segment of room boundary joining two rooms; joined to one room only, it is an exit. */
public class EgressDoor extends AEgressComp implements IEgressConnector, ITopologyObj {
	static final long serialVersionUID = 1L;
	public static final double DEFAULT_WIDTH = 0.9144;
	public static final IPropertySet.Prop<UnitDouble> WIDTH = new IPropertySet.Prop<>("EgressDoor.WIDTH", SIUS.newud(DEFAULT_WIDTH, 0));
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, WIDTH, FLOWRATE, STATE);

	private IEgressOccupiable d_room1;
	private IEgressOccupiable d_room2;
	private DoorGeom d_geom;
	/** true for the door of an elevator */
	private final boolean d_elevator;

	public EgressDoor(String name, boolean elevator, IEgressOccupiable room1, IEgressOccupiable room2, DoorGeom geom) {
		super(name);
		d_elevator = elevator;
		d_geom = geom;
		setRooms(room1, room2);
	}

	public boolean isElevatorDoor() {return d_elevator;}
	public IEgressOccupiable getRoom1() {return d_room1;}
	public IEgressOccupiable getRoom2() {return d_room2;}
	/** joins this door to the given rooms (either may be null), leaving the rooms it joined before */
	public void setRooms(IEgressOccupiable room1, IEgressOccupiable room2) {
		// Old links go before new ones are made, so passing the same rooms again unlinks and
		// relinks them.
		RoomUtil.link(d_room1, this, false);
		RoomUtil.link(d_room2, this, false);
		d_room1 = room1;
		d_room2 = room2;
		RoomUtil.link(room1, this, true);
		RoomUtil.link(room2, this, true);
		changedEvt(MerlinData.TOPOLOGY);
	}
	public DoorGeom getDoorGeom() {return d_geom;}
	public void setDoorGeom(DoorGeom geom) {
		d_geom = geom;
		changedEvt(WIDTH);
	}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		d_geom = RoomUtil.transform(d_geom, m);
		changedEvt(MerlinData.TOPOLOGY);
	}
	/** gives a degenerate door its default width */
	public void makeGeomValid() {
		if (d_geom.isValid()) return;
		// A finite p1 is kept as the start, otherwise the origin, and the default width is laid
		// along +x: p1=(2,3,0) gives (2,3,0)-(2.9144,3,0).
		final Point3d a = Double.isFinite(d_geom.p1.x + d_geom.p1.y + d_geom.p1.z) ? d_geom.p1 : new Point3d();
		setDoorGeom(new DoorGeom(a, new Point3d(a.x + DEFAULT_WIDTH, a.y, a.z)));
	}

	@Override
	public boolean isExit() {return (d_room1 == null) != (d_room2 == null);}
	@Override
	public IEgressOccupiable[] getConnectedComps() {return new IEgressOccupiable[] {d_room1, d_room2};}
	@Override
	public UnitDouble getUDWidth() {return SIUS.newud(d_geom.getWidth(), 0);}
	@Override
	public IEgressFlowrate getFlowrate() {return get(FLOWRATE);}
	/** the door state over time */
	public IVariant<EgressDoorDir> getState() {return get(STATE);}
	@SuppressWarnings("rawtypes")
	public IVariant getRawState() {return get(STATE);}

	/** the direction of travel through this door for a one-way state: across the door, on the side of the state's direction */
	public Vector2d adjustForDoor(EgressDoorDir dir) {
		// States with no direction, such as open and closed, give null.
		if (dir.dir == null) return null;
		final Vector3d d = d_geom.getDir();
		// The door direction turned a quarter turn in plan, which is the normal across the door.
		final Vector2d n = new Vector2d(-d.y, d.x);
		// A vertical or zero-length door has no plan normal, so the state's own direction is used.
		if (n.length() == 0) return new Vector2d(dir.dir);
		n.normalize();
		final double dot = n.dot(dir.dir);
		// A direction along the door picks no side and is used as it is; otherwise the normal is
		// flipped toward it. A door along +x has n=(0,1), and a state direction (0.5,-1) gives dot
		// -1 and the result (0,-1).
		if (Math.abs(dot) < 1e-9) return new Vector2d(dir.dir);
		if (dot < 0) n.negate();
		return n;
	}

	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == WIDTH) return getUDWidth();
		return super.getProperty(key);
	}
	@Override
	public <T> void setProperty(Object key, T val) {
		// the selection editor sets the width in metres (a Double)
		if (key == WIDTH) setDoorGeom(d_geom.withWidth(val instanceof Number ? ((Number) val).doubleValue() : ((UnitDouble) val).getValue(SIUS.unit(0))));
		else super.setProperty(key, val);
	}

	@Override
	public Collection<IEgressObj> getConnections() {
		final List<IEgressObj> ret = new ArrayList<>(2);
		if (d_room1 != null) ret.add(d_room1);
		if (d_room2 != null) ret.add(d_room2);
		return ret;
	}
	@Override
	public Point3d astarGetTestPoint() {return d_geom.getMidPoint();}
	@Override
	public AABox getBounds() {return d_geom.getBounds();}
	@Override
	public IGeomNode getGeom() {return GeomNodeUtil.newNode(new LineSeg(d_geom.p1, d_geom.p2));}
	@Override
	public void getInfernoGeom(List<InfernoGeom> out) {
		// Exported as an exit door only while isExit holds.
		out.add(new InfernoGeom(this, isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR, new LineSeg(d_geom.p1, d_geom.p2)));
	}

	/** joins this door to the (at most two) rooms whose boundary it lies on */
	@Override
	public void updateTopology(MerlinData data) {
		// The first two touching rooms are taken in the order found; a third or later one is
		// reported as a single NON_MANIFOLD conflict naming the third.
		final List<IEgressOccupiable> found = RoomUtil.findTouching(data, d_geom, this);
		final IEgressOccupiable r1 = found.size() > 0 ? found.get(0) : null;
		final IEgressOccupiable r2 = found.size() > 1 ? found.get(1) : null;
		setConflicts(found.size() > 2 ? java.util.Collections.singletonList(new thunderheadeng.util.Pair<>(found.get(2), ConflictType.NON_MANIFOLD)) : java.util.Collections.emptyList());
		// setRooms runs only when a room changed, so an unchanged door fires no TOPOLOGY event;
		// with the same rooms the links are only asserted again.
		if (r1 != d_room1 || r2 != d_room2) setRooms(r1, r2);
		else {
			RoomUtil.link(r1, this, true);
			RoomUtil.link(r2, this, true);
		}
	}

	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof EgressDoor)) return;
		final EgressDoor d = (EgressDoor) o;
		// The geometry comes back without an event of its own; setRooms relinks the snapshot's
		// rooms and fires TOPOLOGY before the shared fields are restored.
		d_geom = d.d_geom;
		setRooms(d.d_room1, d.d_room2);
		super.restoreFrom(o);
	}
}
