/*
 * Models a stair or ramp as two end edges (Geom) with one DoorInfo connector at each end; width,
 * length, slope and area are derived from the edges, not stored, and setting width or slope
 * rebuilds them. updateTopology finds the rooms touching each edge, links each end door to the
 * first and records a NON_MANIFOLD conflict for a second. Each door keeps its width, flow and
 * state in its own property set, which takeSettings copies between doors. Snapshots copy both
 * doors and point the copies at the snapshot.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.data.ITopologyObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * A ramp: a sloped strip of floor between a bottom edge and a top edge. Each end has a door (DoorInfo) that
 * joins the ramp to the room it touches.
 */
public class EgressCorridor extends AEgressComp implements IEgressOccupiable, ITopologyObj {
	static final long serialVersionUID = 1L;
	/** door width value meaning "as wide as the stair or ramp" */
	public static final UnitDouble DOOR_STAIR_WIDTH = SIUS.newud(-1, 0);
	public static final IPropertySet.Prop<UnitDouble> WIDTH = new IPropertySet.Prop<>("EgressCorridor.WIDTH", SIUS.newud(1, 0));
	public static final IPropertySet.Prop<UnitDouble> LENGTH = new IPropertySet.Prop<>("EgressCorridor.LENGTH", SIUS.newud(1, 0));
	public static final IPropertySet.Prop<UnitDouble> SLOPE = new IPropertySet.Prop<>("EgressCorridor.SLOPE", new UnitDouble(0, Unit.ONE));
	public static final IPropertySet.Prop<DoorInfo> TOP_DOOR = new IPropertySet.Prop<>("EgressCorridor.TOP_DOOR", null);
	public static final IPropertySet.Prop<DoorInfo> BOTTOM_DOOR = new IPropertySet.Prop<>("EgressCorridor.BOTTOM_DOOR", null);
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, WIDTH, LENGTH, SLOPE, TOP_DOOR, BOTTOM_DOOR,
		IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER, TAGS, PROP_CAPACITY, PROP_CAPACITY_ENABLED, AREA, OCC_COUNT);

	/** the two end edges of a stair or ramp */
	public static class Geom implements java.io.Serializable {
		static final long serialVersionUID = 1L;
		public final DoorGeom bottom;
		public final DoorGeom top;
		public Geom(DoorGeom bottom, DoorGeom top) {
			this.bottom = bottom;
			this.top = top;
		}
		/**
		 * Both edges must be valid and their midpoints distinct, so the ramp has a nonzero extent
		 * between its ends.
		 */
		public boolean isValid() {return bottom.isValid() && top.isValid() && bottom.getMidPoint().distance(top.getMidPoint()) > 1e-6;}
		/** the corners, counter-clockwise seen from above when the bottom edge runs left to right facing up the slope */
		public Point3d[] corners() {return new Point3d[] {bottom.p1, bottom.p2, top.p2, top.p1};}
	}

	/** The door at one end of a stair or ramp: joins it to the room at that end. */
	public static class DoorInfo extends AEgressComp implements IEgressConnector {
		static final long serialVersionUID = 1L;
		/**
		 * New end doors start at the sentinel, so they span their whole edge until a width is set.
		 */
		public static final IPropertySet.Prop<UnitDouble> WIDTH = new IPropertySet.Prop<>("DoorInfo.WIDTH", DOOR_STAIR_WIDTH);
		public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, WIDTH, FLOWRATE, STATE);
		private EgressCorridor d_corridor;
		private final boolean d_top;
		/**
		 * The room at the outer end; null until updateTopology finds one.
		 */
		private IEgressOccupiable d_room;

		public DoorInfo(EgressCorridor corridor, boolean top) {
			super(top ? Intl.intl("Top Door") : Intl.intl("Bottom Door"));
			d_corridor = corridor;
			d_top = top;
		}
		public IEgressOccupiable getRoom() {return d_room;}
		void setRoom(IEgressOccupiable room) {
			// The old room is unlinked only when the room changes; the new one is linked every
			// time, even when it is the same room.
			if (room != d_room) RoomUtil.link(d_room, this, false);
			d_room = room;
			RoomUtil.link(room, this, true);
		}
		public EgressCorridor getCorridor() {return d_corridor;}
		@Override
		public String getName() {return d_corridor == null ? super.getName() : d_corridor.getName() + " " + super.getName();}
		/** the door's segment: the end edge of the stair, narrowed to the door width */
		public DoorGeom getDoorGeom() {
			final DoorGeom g = d_top ? d_corridor.d_geom.top : d_corridor.d_geom.bottom;
			final UnitDouble w = get(WIDTH);
			// Identity catches the shared sentinel and equals catches an equal but distinct value;
			// a set width is capped at the edge width, so 2 m on a 1.2 m edge stays 1.2 m, centred
			// on the edge midpoint.
			return w == DOOR_STAIR_WIDTH || w.equals(DOOR_STAIR_WIDTH) ? g : g.withWidth(Math.min(g.getWidth(), w.getValue(SIUS.unit(0))));
		}
		@Override
		public IEgressOccupiable[] getConnectedComps() {return new IEgressOccupiable[] {d_corridor, d_room};}
		@Override
		public UnitDouble getUDWidth() {return SIUS.newud(getDoorGeom().getWidth(), 0);}
		@Override
		public IEgressFlowrate getFlowrate() {return get(FLOWRATE);}
		@Override
		public boolean isExit() {return false;}
		@Override
		public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
		/** the state of a stair or ramp door is open (true) or closed over time */
		@Override
		public Object getProperty(Object key) {
			// An unset state reads as always open, whatever the STATE Prop's own default is.
			if (key == STATE && !d_props.isDefined(STATE)) return DoorUtil.constVariant(Boolean.TRUE);
			return super.getProperty(key);
		}
		@Override
		public Collection<IEgressObj> getConnections() {
			final List<IEgressObj> ret = new ArrayList<>(2);
			ret.add(d_corridor);
			// The corridor is always listed, the room only once one is linked.
			if (d_room != null) ret.add(d_room);
			return ret;
		}
		@Override
		public Point3d astarGetTestPoint() {return getDoorGeom().getMidPoint();}
		@Override
		public AABox getBounds() {return getDoorGeom().getBounds();}
		@Override
		public IGeomNode getGeom() {final DoorGeom g = getDoorGeom(); return GeomNodeUtil.newNode(new LineSeg(g.p1, g.p2));}
		@Override
		public void getInfernoGeom(List<InfernoGeom> out) {
			final DoorGeom g = getDoorGeom();
			out.add(new InfernoGeom(this, InfernoType.INTERNAL_DOOR, new LineSeg(g.p1, g.p2)));
		}
		@Override
		public void restoreFrom(Object o) {
			// Only the settings and enabled flag come back; the door keeps its owner and room.
			if (o instanceof DoorInfo) {
				takeSettings((DoorInfo) o);
				changedEvt();
			}
		}
		/** the door moves with its stair or ramp */
		@Override
		public void transform(javax.vecmath.Matrix4d m) {}
		/** takes over the user settings (width, flow, state) of another door */
		void takeSettings(DoorInfo src) {
			// The set is cloned so the two doors do not share it afterwards; setEnabled fires an
			// ENABLED event, but the property change fires none, so callers send their own event.
			d_props = src.d_props.clone();
			setEnabled(src.isEnabled());
		}
		DoorInfo copy(EgressCorridor owner) {
			// getRestoreObj gives a shallow clone with its own property set; only the owner is
			// redirected, so the copy still holds this door's room.
			final DoorInfo d = (DoorInfo) getRestoreObj();
			d.d_corridor = owner;
			return d;
		}
	}

	private Geom d_geom;
	private DoorInfo d_bottom;
	private DoorInfo d_top;

	public EgressCorridor(String name, DoorGeom bottom, DoorGeom top) {
		super(name);
		d_geom = new Geom(bottom, top);
		// The end doors are made once with the corridor and replaced only in copies.
		d_bottom = new DoorInfo(this, false);
		d_top = new DoorInfo(this, true);
	}

	public Geom getCorridorGeom() {return d_geom;}
	public void setCorridorGeom(Geom g) {
		d_geom = g;
		// Edge changes announce the three derived properties rather than TOPOLOGY.
		changedEvt(WIDTH, LENGTH, SLOPE);
	}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		// Only the edges move; the doors follow because their geometry is read from these edges.
		d_geom = new Geom(RoomUtil.transform(d_geom.bottom, m), RoomUtil.transform(d_geom.top, m));
		changedEvt(MerlinData.TOPOLOGY);
	}
	public DoorInfo getTopDoor() {return d_top;}
	public DoorInfo getBottomDoor() {return d_bottom;}
	public DoorInfo getDoor1() {return d_bottom;}
	public DoorInfo getDoor2() {return d_top;}
	public EgressDoorDir getDirection() {return get(IEgressConnector.TRAVEL_DIR);}
	public SpeedModifier getSpeedModifier() {return get(SPEED_MODIFIER);}

	/**
	 * Width is taken from the bottom edge only.
	 */
	public double getWidth() {return d_geom.bottom.getWidth();}
	/** the horizontal length */
	public double getLength() {
		final Point3d a = d_geom.bottom.getMidPoint(), b = d_geom.top.getMidPoint();
		// Horizontal distance between edge midpoints: midpoints (0,0,0) and (3,4,2) give 5.
		return Math.hypot(b.x - a.x, b.y - a.y);
	}
	/** the height climbed */
	public double getRise() {return d_geom.top.getMidPoint().z - d_geom.bottom.getMidPoint().z;}
	/** moves the top edge to the given height above the bottom edge */
	protected void setRise(double rise) {
		// dz brings the top midpoint to the bottom midpoint's z plus rise, and both top ends move
		// by it, keeping any tilt of the edge; bottom z 0, top z 2 and rise 3 give dz 1.
		final double dz = d_geom.bottom.getMidPoint().z + rise - d_geom.top.getMidPoint().z;
		final Point3d a = new Point3d(d_geom.top.p1), b = new Point3d(d_geom.top.p2);
		a.z += dz;
		b.z += dz;
		setCorridorGeom(new Geom(d_geom.bottom, new DoorGeom(a, b)));
	}

	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == WIDTH) return SIUS.newud(getWidth(), 0);
		if (key == LENGTH) return SIUS.newud(getLength(), 0);
		// Slope is rise over horizontal length, 2/5 = 0.4 in the example above; a zero length
		// gives 0 instead of dividing by zero.
		if (key == SLOPE) return new UnitDouble(getLength() > 0 ? getRise() / getLength() : 0, Unit.ONE);
		if (key == TOP_DOOR) return d_top;
		if (key == BOTTOM_DOOR) return d_bottom;
		// Area uses the sloped length, width times the square root of length squared plus rise
		// squared: 1 m wide with length 5 and rise 2 gives about 5.39.
		if (key == AREA) return SIUS.newud(getWidth() * Math.hypot(getLength(), getRise()), 4);
		if (key == OCC_COUNT) return getOccupants().size();
		return super.getProperty(key);
	}
	@Override
	public <T> void setProperty(Object key, T val) {
		if (key == WIDTH) {
			// Both edges are resized about their own midpoints to the same width.
			final double w = ((UnitDouble) val).getValue(SIUS.unit(0));
			setCorridorGeom(new Geom(d_geom.bottom.withWidth(w), d_geom.top.withWidth(w)));
		} else if (key == SLOPE) setRise(((UnitDouble) val).getValue(Unit.ONE) * getLength());
		else if (key == TOP_DOOR) {d_top.takeSettings((DoorInfo) val); changedEvt(key);}
		else if (key == BOTTOM_DOOR) {d_bottom.takeSettings((DoorInfo) val); changedEvt(key);}
		else if (key != LENGTH) super.setProperty(key, val);
	}

	@Override
	public Model getModel() {
		// The polygon follows corners() order, then its faces are oriented by
		// ensureProperFaceOrient.
		final Model m = RoomUtil.newPolygonModel(d_geom.corners());
		RoomUtil.ensureProperFaceOrient(m);
		return m;
	}
	@Override
	public boolean getOccupantsAllowed() {return true;}
	@Override
	public Set<String> getTags() {return get(TAGS);}
	@Override
	public Collection<EgressAgent> getOccupants() {return RoomUtil.occupantsOf(this);}
	@Override
	public Collection<GotoWaypoint> getWaypoints() {return RoomUtil.waypointsOf(this);}

	@Override
	public Collection<IEgressObj> getConnections() {
		final List<IEgressObj> ret = new ArrayList<>(2);
		ret.add(d_bottom);
		ret.add(d_top);
		return ret;
	}
	@Override
	public AABox getBounds() {
		final AABox b = d_geom.bottom.getBounds();
		b.add(d_geom.top.getBounds());
		return b;
	}
	@Override
	public IGeomNode getGeom() {return GeomNodeUtil.newNode(getModel());}
	@Override
	public void getInfernoGeom(List<InfernoGeom> out) {
		// The ramp is exported as a room followed by its two doors as internal doors.
		out.add(new InfernoGeom(this, InfernoType.ROOM, getModel()));
		d_bottom.getInfernoGeom(out);
		d_top.getInfernoGeom(out);
	}

	/** joins each end to the room it touches */
	@Override
	public void updateTopology(MerlinData data) {
		// Each edge is matched on its own; the first touching room gets that end's door and any
		// second is reported, so an end joins at most one room.
		final List<IEgressOccupiable> b = RoomUtil.findTouching(data, d_geom.bottom, this), t = RoomUtil.findTouching(data, d_geom.top, this);
		d_bottom.setRoom(first(b));
		d_top.setRoom(first(t));
		final List<thunderheadeng.util.Pair<IEgressComp, ConflictType>> c = new ArrayList<>();
		if (b.size() > 1) c.add(new thunderheadeng.util.Pair<>(b.get(1), ConflictType.NON_MANIFOLD));
		if (t.size() > 1) c.add(new thunderheadeng.util.Pair<>(t.get(1), ConflictType.NON_MANIFOLD));
		// setConflicts stores null when neither end had a second room.
		setConflicts(c);
	}
	private static IEgressOccupiable first(List<IEgressOccupiable> l) {return l.isEmpty() ? null : l.get(0);}

	/** a copy whose end doors belong to the copy */
	@Override
	public EgressCorridor clone() {
		// getRestoreObj already builds a full copy with its own doors; clone only narrows the
		// type.
		final EgressCorridor c = (EgressCorridor) getRestoreObj();
		return c;
	}
	@Override
	public Object getRestoreObj() {
		final EgressCorridor c = (EgressCorridor) super.getRestoreObj();
		// Without these copies the clone would share this corridor's door objects, whose owner is
		// still this corridor.
		c.d_bottom = d_bottom.copy(c);
		c.d_top = d_top.copy(c);
		return c;
	}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof EgressCorridor)) return;
		final EgressCorridor c = (EgressCorridor) o;
		// The geometry is shared with the snapshot, while the doors keep their identity and only
		// take its settings and rooms, so references to them elsewhere still hold.
		d_geom = c.d_geom;
		d_bottom.takeSettings(c.d_bottom);
		d_top.takeSettings(c.d_top);
		d_bottom.setRoom(c.d_bottom.d_room);
		d_top.setRoom(c.d_top.d_room);
		// super.restoreFrom fires the single TOPOLOGY event once both doors are updated.
		super.restoreFrom(o);
	}
}
