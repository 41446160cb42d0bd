/*
 * Models a walkable room as a Model of floor faces, plus the blockages it owns and the connectors
 * joined to it. Geometry work such as area, bounds, overlap and splitting is handed to RoomUtil.
 * Changes to the model or the blockage list fire a topology change event. Connectors are recorded
 * through connect and disconnect, and getDoors filters them when they are read. getRestoreObj and
 * restoreFrom copy the blockage and door lists but share the Model, while copy makes fresh
 * blockages and no doors.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/** A room: an area of floor (the faces of a model) that occupants walk on, joined to others by doors. */
public class EgressRoom extends AEgressComp implements IEgressOccupiable, merlin.data.ITopologyObj {
	static final long serialVersionUID = 1L;
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, TAGS, SPEED_MODIFIER, PROP_CAPACITY, PROP_CAPACITY_ENABLED, AREA, OCC_COUNT);

	/**
	 * Replaced as a whole by setModel, transform and restoreFrom; a restore object refers to the
	 * same Model instance.
	 */
	private Model d_model;
	/** non-zero: the room's geometry is managed by something else (an elevator) and may not be edited */
	private final int d_locked;
	private List<EgressBlockage> d_blockages = new ArrayList<>();
	/**
	 * An identity set, so two connectors that are equal but distinct are both kept; entries that
	 * no longer name this room as a side stay here until disconnect removes them.
	 */
	private LinkedIdentityHashSet<IEgressConnector> d_doors = new LinkedIdentityHashSet<>();

	public EgressRoom(String name, Model model, int locked) {
		super(name);
		d_model = model;
		d_locked = locked;
	}

	@Override
	public Model getModel() {return d_model;}
	/**
	 * transform relies on this to fire the topology event.
	 */
	public void setModel(Model model) {
		d_model = model;
		changedEvt(TOPOLOGY_KEY);
	}
	/** the room's model with its faces oriented upwards */
	public Model cleanup(Model m) {
		// Works in place on the model passed in, which need not be this room's; a face is flipped
		// only when its plane normal points down (c < 0).
		RoomUtil.ensureProperFaceOrient(m);
		return m;
	}
	public boolean getModificationsAllowed() {return d_locked == 0;}
	@Override
	public void transform(javax.vecmath.Matrix4d m) {
		// The model is replaced by a transformed copy, but the blockages are moved in place.
		setModel(RoomUtil.transform(d_model, m));
		for (EgressBlockage b : d_blockages) b.transform(m);
	}
	/**
	 * Adds walls along the segments. Faces the walls cut through are split: the result is then the pieces, new
	 * rooms with this room's settings; otherwise it is this room alone.
	 */
	public List<EgressRoom> addBoundary(List<LineSeg> segs, double tol) {
		// splitLoops uses only the first and last point of each cut.
		final List<Point3d[]> cuts = new ArrayList<>();
		for (LineSeg s : segs) cuts.add(s.pts);
		final List<Point3d[][]> faces = new ArrayList<>();
		boolean split = false;
		for (Face f : d_model.getFaces()) {
			final Point3d[][] loops = f.getLoops();
			// Faces with holes have more than one loop; they are kept whole and never cut.
			if (loops.length != 1) {
				faces.add(loops);
				continue;
			}
			final List<Point3d[]> pieces = RoomUtil.splitLoops(Collections.singletonList(loops[0]), cuts, tol);
			split |= pieces.size() > 1;
			for (Point3d[] p : pieces) faces.add(new Point3d[][] {p});
		}
		final List<EgressRoom> ret = new ArrayList<>();
		// The walls in this branch become curves in the existing model, and only those whose
		// end-to-end box touches the room's bounds are added.
		if (!split) {
			for (Point3d[] c : cuts) if (RoomUtil.overlap(getBounds(), new DoorGeom(c[0], c[c.length - 1]).getBounds())) d_model.addCurve(c, new int[] {0});
			changedEvt(TOPOLOGY_KEY);
			ret.add(this);
			return ret;
		}
		// Every face, cut or not, becomes a room of its own. For example, a square floor cut once
		// across gives two rooms, and three faces with one of them cut give four. This room is not
		// among them.
		for (Point3d[][] f : faces) {
			final Model m = new Model();
			m.addFace(f, new int[] {0});
			final EgressRoom r = (EgressRoom) getRestoreObj();
			r.d_model = m;
			// Fresh lists keep the pieces from sharing doors or blockages with this room.
			r.d_doors = new LinkedIdentityHashSet<>();
			r.d_blockages = new ArrayList<>();
			ret.add(r);
		}
		return ret;
	}
	/** the faces of this room that lie in the plane of faces of the other model and overlap them (sharing an edge is no overlap) */
	public List<Face> haveCommonFaces(Model other, boolean firstOnly) {
		final List<Face> ret = new ArrayList<>();
		for (Face f : d_model.getFaces()) {
			for (Face g : other.getFaces()) {
				// The bounding-box test is a cheap filter before the loop test; the break makes
				// each of this room's faces appear only once.
				if (f.plane.epsilonEquals(g.plane, 1e-6) && RoomUtil.overlap(f.getBounds(), g.getBounds()) && RoomUtil.loopsOverlap(RoomUtil.loops(f), RoomUtil.loops(g))) {
					ret.add(f);
					if (firstOnly) return ret;
					break;
				}
			}
		}
		return ret;
	}

	/** the floor area */
	public thunderheadeng.units.UnitDouble getArea() {return RoomUtil.getArea(d_model);}
	@Override
	public AABox getBounds() {return RoomUtil.getBounds(d_model);}
	@Override
	public IGeomNode getGeom() {return GeomNodeUtil.newNode(d_model);}

	// ---- connections
	/** the doors (and stair ends) joined to this room that are in the model */
	public Collection<IEgressConnector> getDoors() {
		final merlin.data.MerlinData d = merlin.data.MerlinData.getActive();
		// The hierarchy filter applies only when this room is itself in the active data's
		// hierarchy.
		final boolean inModel = d != null && d.hierarchy != null && d.hierarchy.isInHierarchy(this);
		final List<IEgressConnector> ret = new ArrayList<>(d_doors.size());
		for (IEgressConnector c : d_doors) {
			if (!java.util.Arrays.asList(c.getConnectedComps()).contains(this)) continue;
			// A corridor's door info counts as present when its corridor is in the hierarchy.
			final Object member = c instanceof EgressCorridor.DoorInfo ? ((EgressCorridor.DoorInfo) c).getCorridor() : c;
			if (inModel && !d.hierarchy.isInHierarchy(member)) continue;
			ret.add(c);
		}
		return ret;
	}
	/**
	 * Package-private; RoomUtil.link calls these two methods.
	 */
	void connect(IEgressConnector door) {d_doors.add(door);}
	void disconnect(IEgressConnector door) {d_doors.remove(door);}
	@Override
	public Collection<IEgressObj> getConnections() {return new ArrayList<>(getDoors());}

	/**
	 * Read-only view; add or remove blockages through the methods so that the back-link and the
	 * events happen.
	 */
	public List<EgressBlockage> getBlockages() {return Collections.unmodifiableList(d_blockages);}
	public void addBlockage(EgressBlockage b) {
		d_blockages.add(b);
		b.setRoom(this);
		changedEvt(TOPOLOGY_KEY);
	}
	public boolean removeBlockage(EgressBlockage b, boolean fireEvt) {
		final boolean removed = d_blockages.remove(b);
		// fireEvt false lets a caller remove several blockages and fire once.
		if (removed && fireEvt) changedEvt(TOPOLOGY_KEY);
		return removed;
	}
	@Override
	public Collection<? extends merlin.data.IMerlinObj> getChildren() {return getBlockages();}

	// ---- occupiable
	@Override
	public boolean getOccupantsAllowed() {return true;}
	@Override
	public Set<String> getTags() {return get(TAGS);}
	@Override
	public Collection<EgressAgent> getOccupants() {return RoomUtil.occupantsOf(this);}
	@Override
	public Collection<GotoWaypoint> getWaypoints() {return RoomUtil.waypointsOf(this);}
	public SpeedModifier getSpeedModifier() {return get(SPEED_MODIFIER);}

	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		// Computed on each call; OCC_COUNT scans every agent in the active data.
		if (key == AREA) return getArea();
		if (key == OCC_COUNT) return getOccupants().size();
		return super.getProperty(key);
	}

	/** finds the enabled rooms this one overlaps */
	@Override
	public void updateTopology(merlin.data.MerlinData data) {
		// A disabled room ends up with an empty list, which clears any old conflicts. Rooms that
		// only share an edge give no conflict, because loopsOverlap needs edges that cross or a
		// corner strictly inside.
		final List<thunderheadeng.util.Pair<IEgressComp, ConflictType>> c = new ArrayList<>();
		if (isEnabled()) {
			final AABox b = getBounds();
			final List<List<Point3d>> mine = RoomUtil.getLoops(d_model);
			for (EgressRoom r : data.floors.flatten(EgressRoom.class)) {
				if (r == this || !r.isEnabled() || !RoomUtil.overlap(b, r.getBounds())) continue;
				if (RoomUtil.loopsOverlap(mine, RoomUtil.getLoops(r.d_model))) c.add(new thunderheadeng.util.Pair<>(r, ConflictType.EDGE));
			}
		}
		setConflicts(c);
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> out) {
		out.add(new InfernoGeom(this, InfernoType.ROOM, d_model));
		for (EgressBlockage b : d_blockages) if (b.isEnabled()) b.getInfernoGeom(out);
	}

	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof EgressRoom)) return;
		final EgressRoom r = (EgressRoom) o;
		// The Model is shared by reference; the lists are copied so that later edits to o's lists
		// don't show here.
		d_model = r.d_model;
		d_blockages = new ArrayList<>(r.d_blockages);
		d_doors = new LinkedIdentityHashSet<>(r.d_doors);
		super.restoreFrom(o);
	}
	@Override
	public Object getRestoreObj() {
		final EgressRoom r = (EgressRoom) super.getRestoreObj();
		r.d_blockages = new ArrayList<>(d_blockages);
		r.d_doors = new LinkedIdentityHashSet<>(d_doors);
		return r;
	}
	/** a copy for the model, with copies of the blockages and no doors yet (the topology joins them) */
	public EgressRoom copy() {
		// Each blockage is cloned and relinked to the new room, so the copy owns none of this
		// room's blockages.
		final EgressRoom r = (EgressRoom) getRestoreObj();
		r.d_doors = new LinkedIdentityHashSet<>();
		r.d_blockages = new ArrayList<>();
		for (EgressBlockage b : d_blockages) {
			final EgressBlockage c = (EgressBlockage) b.getRestoreObj();
			c.setRoom(r);
			r.d_blockages.add(c);
		}
		return r;
	}
	static final Object TOPOLOGY_KEY = merlin.data.MerlinData.TOPOLOGY;
}
