package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/** Geometry helpers for rooms: boundaries, areas, bounds, face orientation, door-to-room contact. */
public class RoomUtil {
	/** how far (m) a door may lie from a room boundary and still join it */
	public static final double TOUCH_TOL = 1e-3;

	/** the boundary loops of the model's faces, each loop as its vertices in order */
	public static List<List<Point3d>> getLoops(Model m) {
		final List<List<Point3d>> ret = new ArrayList<>();
		for (Face f : m.getFaces()) for (Point3d[] l : f.getLoops()) ret.add(java.util.Arrays.asList(l));
		return ret;
	}
	/** the loops of one face */
	public static List<List<Point3d>> loops(Face f) {
		final List<List<Point3d>> ret = new ArrayList<>();
		for (Point3d[] l : f.getLoops()) ret.add(java.util.Arrays.asList(l));
		return ret;
	}
	/** the boundary loops of a room, stair or ramp */
	public static List<List<Point3d>> getLoops(IEgressOccupiable occ) {
		if (occ instanceof EgressCorridor) {
			final List<List<Point3d>> ret = new ArrayList<>();
			ret.add(java.util.Arrays.asList(((EgressCorridor) occ).getCorridorGeom().corners()));
			return ret;
		}
		return occ.getModel() == null ? new ArrayList<>() : getLoops(occ.getModel());
	}
	/** twice the vector area of a loop (its normal times twice its area) */
	private static Vector3d areaVec(List<Point3d> loop) {
		final Vector3d sum = new Vector3d(), c = new Vector3d(), a = new Vector3d(), b = new Vector3d();
		final Point3d o = loop.get(0);
		for (int i = 1; i + 1 < loop.size(); i++) {
			a.sub(loop.get(i), o);
			b.sub(loop.get(i + 1), o);
			c.cross(a, b);
			sum.add(c);
		}
		return sum;
	}
	/** the area of the model's faces (holes, wound the other way, are subtracted) */
	public static UnitDouble getArea(Model m) {
		double area = 0;
		if (m != null) {
			for (Face f : m.getFaces()) {
				final Vector3d sum = new Vector3d();
				for (Point3d[] l : f.getLoops()) if (l.length > 2) sum.add(areaVec(java.util.Arrays.asList(l)));
				area += sum.length() / 2;
			}
		}
		return SIUS.newud(area, 4);
	}
	public static AABox getBounds(Model m) {
		final AABox b = new AABox();
		if (m != null) for (Face f : m.getFaces()) b.add(f.getBounds());
		return b;
	}
	/** true if the boxes overlap (touching counts) */
	public static boolean overlap(AABox a, AABox b) {
		final double e = 1e-9;
		return a.getMinX() <= b.getMaxX() + e && b.getMinX() <= a.getMaxX() + e && a.getMinY() <= b.getMaxY() + e
			&& b.getMinY() <= a.getMaxY() + e && a.getMinZ() <= b.getMaxZ() + e && b.getMinZ() <= a.getMaxZ() + e;
	}
	/** turns every face of the model to face upwards; true if any face was turned */
	public static boolean ensureProperFaceOrient(Model m) {
		boolean changed = false;
		for (Face f : m.getFaces()) {
			if (f.plane != null && f.plane.c < 0) {
				f.flip();
				changed = true;
			}
		}
		return changed;
	}

	/** records (or removes) a connector in the connection list of an occupiable */
	static void link(IEgressOccupiable occ, IEgressConnector c, boolean on) {
		if (occ instanceof EgressRoom) {
			if (on) ((EgressRoom) occ).connect(c);
			else ((EgressRoom) occ).disconnect(c);
		}
	}
	/** true if the segment lies along the boundary of the loops */
	public static boolean touches(List<List<Point3d>> loops, DoorGeom seg) {
		final Point3d mid = seg.getMidPoint();
		for (List<Point3d> loop : loops) {
			for (int i = 0; i < loop.size(); i++) {
				final DoorGeom edge = new DoorGeom(loop.get(i), loop.get((i + 1) % loop.size()));
				if (edge.distance(mid) < TOUCH_TOL && edge.distance(seg.p1) < TOUCH_TOL + seg.getWidth() && edge.distance(seg.p2) < TOUCH_TOL + seg.getWidth()) return true;
			}
		}
		return false;
	}
	/** the enabled rooms, stairs and ramps (other than exclude) whose boundary the segment lies on */
	public static List<IEgressOccupiable> findTouching(MerlinData data, DoorGeom seg, Object exclude) {
		final Set<IEgressOccupiable> cands = new LinkedHashSet<>(data.floors.flatten(IEgressOccupiable.class));
		cands.addAll(data.elevators.flatten(IEgressOccupiable.class));
		final List<IEgressOccupiable> ret = new ArrayList<>(2);
		for (IEgressOccupiable o : cands) {
			if (o == exclude || o instanceof AEgressComp && !((AEgressComp) o).isEnabled()) continue;
			if (!overlap(((AEgressComp) o).getBounds(), grow(seg.getBounds()))) continue;
			if (touches(getLoops(o), seg)) ret.add(o);
		}
		return ret;
	}
	private static AABox grow(AABox b) {
		return new AABox(new Point3d(b.getMinX() - TOUCH_TOL, b.getMinY() - TOUCH_TOL, b.getMinZ() - TOUCH_TOL),
			new Point3d(b.getMaxX() + TOUCH_TOL, b.getMaxY() + TOUCH_TOL, b.getMaxZ() + TOUCH_TOL));
	}
	/** names the pieces of a split room: the first keeps the room's name, the others get new names */
	public static void assignSeparatedProps(List<EgressRoom> rooms, INameGenerator nameGen) {
		for (int i = 1; i < rooms.size(); i++) {
			rooms.get(i).setName(nameGen.getCurrentName());
			nameGen.nextName();
		}
	}
	/**
	 * Cuts the loops along the segments: a segment whose line crosses a loop's boundary cuts it into two loops
	 * along the chord between consecutive crossings (seen from above) that lies inside the loop.
	 */
	public static List<Point3d[]> splitLoops(List<Point3d[]> loops, List<Point3d[]> segs, double tol) {
		List<Point3d[]> cur = new ArrayList<>(loops);
		for (Point3d[] seg : segs) {
			final List<Point3d[]> next = new ArrayList<>();
			for (Point3d[] l : cur) next.addAll(cut(l, seg[0], seg[seg.length - 1], Math.max(tol, 1e-9)));
			cur = next;
		}
		return cur;
	}
	private static List<Point3d[]> cut(Point3d[] l, Point3d a, Point3d b, double tol) {
		final List<Point3d[]> ret = new ArrayList<>();
		final double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
		if (len < tol || l.length < 3) {
			ret.add(l);
			return ret;
		}
		// crossings of the segment with the loop's edges: {t along segment, edge index, s along edge}
		final List<double[]> xs = new ArrayList<>();
		for (int i = 0; i < l.length; i++) {
			final Point3d p = l[i], q = l[(i + 1) % l.length];
			final double ex = q.x - p.x, ey = q.y - p.y, den = dx * ey - dy * ex;
			if (Math.abs(den) < 1e-12) continue;
			final double t = ((p.x - a.x) * ey - (p.y - a.y) * ex) / den;
			final double u = ((p.x - a.x) * dy - (p.y - a.y) * dx) / den;
			if (t < -tol / len || t > 1 + tol / len || u < 0 || u >= 1) continue;
			xs.add(new double[] {t, i, u});
		}
		xs.sort((x, y) -> Double.compare(x[0], y[0]));
		final List<List<Point3d>> single = new ArrayList<>();
		single.add(java.util.Arrays.asList(l));
		for (int k = 0; k + 1 < xs.size(); k++) {
			final double[] c1 = xs.get(k), c2 = xs.get(k + 1);
			final double tm = (c1[0] + c2[0]) / 2;
			if (c2[0] - c1[0] < tol / len || !inside(single, new Point3d(a.x + tm * dx, a.y + tm * dy, 0))) continue;
			final int i1 = (int) c1[1], i2 = (int) c2[1];
			if (i1 == i2) continue;
			final Point3d p1 = on(l, i1, c1[2]), p2 = on(l, i2, c2[2]);
			final List<Point3d> s1 = new ArrayList<>(), s2 = new ArrayList<>();
			s1.add(p1);
			for (int i = (i1 + 1) % l.length; ; i = (i + 1) % l.length) {
				s1.add(l[i]);
				if (i == i2) break;
			}
			s1.add(p2);
			s2.add(p2);
			for (int i = (i2 + 1) % l.length; ; i = (i + 1) % l.length) {
				s2.add(l[i]);
				if (i == i1) break;
			}
			s2.add(p1);
			final Point3d[] l1 = dedup(s1, tol), l2 = dedup(s2, tol);
			if (l1.length < 3 || l2.length < 3) continue; // a chord along the boundary
			ret.addAll(cut(l1, a, b, tol));
			ret.addAll(cut(l2, a, b, tol));
			return ret;
		}
		ret.add(l);
		return ret;
	}
	private static Point3d on(Point3d[] l, int i, double u) {
		final Point3d p = new Point3d();
		p.interpolate(l[i], l[(i + 1) % l.length], u);
		return p;
	}
	private static Point3d[] dedup(List<Point3d> pts, double tol) {
		final List<Point3d> r = new ArrayList<>();
		for (Point3d p : pts) if (r.isEmpty() || r.get(r.size() - 1).distance(p) > tol) r.add(p);
		while (r.size() > 1 && r.get(0).distance(r.get(r.size() - 1)) <= tol) r.remove(r.size() - 1);
		return r.toArray(new Point3d[0]);
	}
	/** the enabled or disabled occupants standing in the component */
	public static List<merlin.data.egress.agents.EgressAgent> occupantsOf(IEgressOccupiable occ) {
		final List<merlin.data.egress.agents.EgressAgent> ret = new ArrayList<>();
		final MerlinData d = MerlinData.getActive();
		if (d != null) for (merlin.data.egress.agents.EgressAgent a : d.agents.flatten(merlin.data.egress.agents.EgressAgent.class)) if (a.getRoom() == occ) ret.add(a);
		return ret;
	}
	/** the waypoint actions that lie in the component */
	public static List<merlin.data.egress.scripting.GotoWaypoint> waypointsOf(IEgressOccupiable occ) {
		final List<merlin.data.egress.scripting.GotoWaypoint> ret = new ArrayList<>();
		final MerlinData d = MerlinData.getActive();
		if (d != null) for (merlin.data.egress.scripting.GotoWaypoint w : d.behaviors.flatten(merlin.data.egress.scripting.GotoWaypoint.class)) if (w.getRoom() == occ) ret.add(w);
		return ret;
	}
	/** the component (enabled or not) whose floor contains the point: within its boundary seen from above, and near its height there */
	public static IEgressOccupiable findContaining(MerlinData data, Point3d p) {
		final Set<IEgressOccupiable> cands = new LinkedHashSet<>(data.floors.flatten(IEgressOccupiable.class));
		cands.addAll(data.elevators.flatten(IEgressOccupiable.class));
		for (IEgressOccupiable o : cands) {
			final AABox b = ((AEgressComp) o).getBounds();
			if (p.x < b.getMinX() || p.x > b.getMaxX() || p.y < b.getMinY() || p.y > b.getMaxY() || p.z < b.getMinZ() - 0.5 || p.z > b.getMaxZ() + 0.5) continue;
			if (inside(getLoops(o), p) && Math.abs(heightAt(o, p) - p.z) < 0.5) return o;
		}
		return null;
	}
	/** the height of the component's floor below or above the point */
	public static double heightAt(IEgressOccupiable o, Point3d p) {
		if (o instanceof EgressCorridor) {
			final EgressCorridor.Geom g = ((EgressCorridor) o).getCorridorGeom();
			final Point3d a = g.bottom.getMidPoint(), c = g.top.getMidPoint();
			final double dx = c.x - a.x, dy = c.y - a.y, l2 = dx * dx + dy * dy;
			final double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2));
			return a.z + t * (c.z - a.z);
		}
		if (o.getModel() != null) {
			for (Face f : o.getModel().getFaces()) {
				if (f.plane == null || Math.abs(f.plane.c) < 1e-9) continue;
				final List<List<Point3d>> l = new ArrayList<>();
				for (Point3d[] pts : f.getLoops()) l.add(java.util.Arrays.asList(pts));
				if (inside(l, p)) return -(f.plane.a * p.x + f.plane.b * p.y + f.plane.d) / f.plane.c;
			}
		}
		return p.z;
	}
	/** even-odd test of the point against the loops, seen from above */
	public static boolean inside(List<List<Point3d>> loops, Point3d p) {
		boolean in = false;
		for (List<Point3d> l : loops) {
			for (int i = 0, j = l.size() - 1; i < l.size(); j = i++) {
				final Point3d a = l.get(i), c = l.get(j);
				if ((a.y > p.y) != (c.y > p.y) && p.x < (c.x - a.x) * (p.y - a.y) / (c.y - a.y) + a.x) in = !in;
			}
		}
		return in;
	}
	/** the distance, seen from above, from the point to the nearest boundary edge */
	public static double distanceToBoundary(List<List<Point3d>> loops, Point3d p) {
		double min = Double.POSITIVE_INFINITY;
		final Point3d q = new Point3d(p.x, p.y, 0);
		for (List<Point3d> l : loops) {
			for (int i = 0; i < l.size(); i++) {
				final Point3d a = l.get(i), c = l.get((i + 1) % l.size());
				min = Math.min(min, new DoorGeom(new Point3d(a.x, a.y, 0), new Point3d(c.x, c.y, 0)).distance(q));
			}
		}
		return min;
	}
	/** true if the areas overlap, seen from above: edges cross, or a corner lies strictly inside the other area */
	public static boolean loopsOverlap(List<List<Point3d>> a, List<List<Point3d>> b) {
		final double e = 1e-6;
		for (List<Point3d> la : a) for (int i = 0; i < la.size(); i++) {
			final Point3d p = la.get(i), q = la.get((i + 1) % la.size());
			for (List<Point3d> lb : b) for (int j = 0; j < lb.size(); j++) {
				final Point3d r = lb.get(j), s = lb.get((j + 1) % lb.size());
				final double d1 = cross(r, s, p), d2 = cross(r, s, q), d3 = cross(p, q, r), d4 = cross(p, q, s);
				if ((d1 > e && d2 < -e || d1 < -e && d2 > e) && (d3 > e && d4 < -e || d3 < -e && d4 > e)) return true;
			}
		}
		return strictlyInside(a, b, e) || strictlyInside(b, a, e);
	}
	private static double cross(Point3d o, Point3d a, Point3d b) {return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);}
	private static boolean strictlyInside(List<List<Point3d>> pts, List<List<Point3d>> area, double e) {
		for (List<Point3d> l : pts) for (Point3d p : l) if (inside(area, p) && distanceToBoundary(area, p) > e) return true;
		return false;
	}
	/** a copy of the model with every face vertex moved by m */
	public static Model transform(Model m, javax.vecmath.Matrix4d x) {
		final Model c = (Model) m.clone();
		final Set<Point3d> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (Face f : c.getFaces()) {
			for (Point3d[] l : f.getLoops()) for (Point3d p : l) if (done.add(p)) x.transform(p);
			f.calcPlane();
		}
		return c;
	}
	/** the segment moved by m */
	public static DoorGeom transform(DoorGeom g, javax.vecmath.Matrix4d x) {
		final Point3d a = new Point3d(g.p1), b = new Point3d(g.p2);
		x.transform(a);
		x.transform(b);
		return new DoorGeom(a, b);
	}
	/** a model of one flat polygon face */
	public static Model newPolygonModel(Point3d[] pts) {return Model.fromPolygon(pts);}
}
