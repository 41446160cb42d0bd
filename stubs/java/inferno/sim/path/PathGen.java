/* Stand-in for the simulator engine (inferno.sim.path): A* over the mesh triangles, then the shortest path through
   the triangle corridor (funnel algorithm). */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import javax.vecmath.Point3d;
import thunderheadeng.util.Pair;

public class PathGen {
	/** where a path may end */
	public interface IGoal {
		/** the point in t where the path ends, or null if t is not a goal */
		Point3d getEnd(Tri t, Point3d entry);

		/** a lower bound of the distance from p to the goal */
		double estimate(Point3d p);
	}

	public static class PointGoal implements IGoal {
		public final TriPoint target;

		public PointGoal(TriPoint target) {
			this.target = target;
		}

		@Override
		public Point3d getEnd(Tri t, Point3d entry) { return t == target.tri ? target.p : null; }

		@Override
		public double estimate(Point3d p) { return p.distance(target.p); }
	}

	/** a triangle list that knows the path's two ends */
	public static class TriPath extends ArrayList<Tri> {
		public final Point3d start, end;

		public TriPath(List<Tri> tris, Point3d start, Point3d end) {
			super(tris);
			this.start = start;
			this.end = end;
		}
	}

	private static class State implements Comparable<State> {
		final Tri tri;
		final Point3d p;
		final double g, f;
		final State parent;
		final boolean last;

		State(Tri tri, Point3d p, double g, double f, State parent, boolean last) {
			this.tri = tri;
			this.p = p;
			this.g = g;
			this.f = f;
			this.parent = parent;
			this.last = last;
		}

		@Override
		public int compareTo(State o) { return Double.compare(f, o.f); }
	}

	/** the triangles and corner points of the shortest path from start to the goal, or null if it cannot be reached */
	public static Pair<List<Tri>, List<TriPoint>> getPath(Mesh mesh, Tri startTri, Object startData, Object goalData, Point3d start,
			IGoal goal, double triAreaLim, double maxTimeStep, Predicate<? super Tri> allowed) {
		PriorityQueue<State> open = new PriorityQueue<>();
		Map<Tri, Double> best = new HashMap<>();
		open.add(new State(startTri, start, 0, goal.estimate(start), null, false));
		best.put(startTri, 0.0);
		while (!open.isEmpty()) {
			State s = open.poll();
			if (s.last)
				return finish(s);
			if (s.g > best.getOrDefault(s.tri, Double.MAX_VALUE))
				continue;
			Point3d end = goal.getEnd(s.tri, s.p);
			if (end != null)
				open.add(new State(s.tri, end, s.g + s.p.distance(end), s.g + s.p.distance(end), s, true));
			for (WingedEdge e : s.tri.edges) {
				if (e == null || !e.isPassable())
					continue;
				Tri o = e.other(s.tri);
				if (!allowed.test(o))
					continue;
				Point3d m = entry(e.base.n1.p, e.base.n2.p, s.p);
				double g = s.g + s.p.distance(m);
				if (g < best.getOrDefault(o, Double.MAX_VALUE)) {
					best.put(o, g);
					open.add(new State(o, m, g, g + goal.estimate(m), s, false));
				}
			}
		}
		return null;
	}

	/** the point of the edge nearest p, kept a little away from the edge's ends */
	private static Point3d entry(Point3d a, Point3d b, Point3d p) {
		double l2 = a.distanceSquared(b), t = l2 == 0 ? 0.5 : ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z)) / l2;
		Point3d m = new Point3d();
		m.interpolate(a, b, Math.max(0.1, Math.min(0.9, t)));
		return m;
	}

	private static Pair<List<Tri>, List<TriPoint>> finish(State last) {
		List<Tri> tris = new ArrayList<>();
		State s = last.parent;
		Point3d start = s.p;
		for (; s != null; s = s.parent) {
			tris.add(0, s.tri);
			start = s.p;
		}
		List<Integer> at = new ArrayList<>();
		List<Point3d> corners = funnel(tris, start, last.p, at);
		List<TriPoint> pts = new ArrayList<>();
		for (int i = 0; i < corners.size(); i++)
			pts.add(new TriPoint(tris.get(Math.min(at.get(i), tris.size() - 1)), corners.get(i)));
		return new Pair<>(new TriPath(tris, start, last.p), pts);
	}

	/** the length of a path; exact for paths from getPath, centroid to centroid otherwise */
	public static double getPathLength(List<Tri> tris) {
		List<Point3d> pts;
		if (tris instanceof TriPath)
			pts = funnel(tris, ((TriPath) tris).start, ((TriPath) tris).end, new ArrayList<>());
		else {
			pts = new ArrayList<>();
			for (Tri t : tris)
				pts.add(t.getCentroid());
		}
		return length(pts);
	}

	public static double length(List<Point3d> pts) {
		double l = 0;
		for (int i = 1; i < pts.size(); i++)
			l += pts.get(i - 1).distance(pts.get(i));
		return l;
	}

	private static double area2(Point3d a, Point3d b, Point3d c) {
		return (c.x - a.x) * (b.y - a.y) - (b.x - a.x) * (c.y - a.y);
	}

	private static boolean same(Point3d a, Point3d b) {
		return Math.abs(a.x - b.x) < 1e-9 && Math.abs(a.y - b.y) < 1e-9;
	}

	/** the shared edge of a and b as {left, right} seen walking from a to b (from a's winding seen from above) */
	public static Point3d[] portal(Tri a, Tri b) {
		for (int i = 0; i < 3; i++) {
			WingedEdge e = a.edges[i];
			if (e != null && e.other(a) == b) {
				Point3d u = a.v[i].p, v = a.v[(i + 1) % 3].p;
				boolean ccw = area2(a.v[0].p, a.v[1].p, a.v[2].p) < 0;
				return ccw ? new Point3d[] { v, u } : new Point3d[] { u, v };
			}
		}
		return null;
	}

	/** the corners of the shortest path through the corridor (simple stupid funnel); at gets each corner's portal index */
	public static List<Point3d> funnel(List<Tri> tris, Point3d start, Point3d end, List<Integer> at) {
		List<Point3d[]> portals = new ArrayList<>();
		portals.add(new Point3d[] { start, start });
		for (int i = 0; i + 1 < tris.size(); i++) {
			Point3d[] p = portal(tris.get(i), tris.get(i + 1));
			if (p != null)
				portals.add(p);
		}
		portals.add(new Point3d[] { end, end });
		List<Point3d> path = new ArrayList<>();
		path.add(start);
		at.add(0);
		Point3d apex = start, pl = start, pr = start;
		int li = 0, ri = 0;
		for (int i = 1; i < portals.size(); i++) {
			Point3d left = portals.get(i)[0], right = portals.get(i)[1];
			Point3d corner = null; // set when a side crosses over the other: the path turns at the other's corner
			int ci = 0;
			if (area2(apex, pr, right) <= 0) {
				if (same(apex, pr) || area2(apex, pl, right) >= -1e-9) {
					pr = right;
					ri = i;
				} else {
					corner = pl;
					ci = li;
				}
			}
			if (corner == null && area2(apex, pl, left) >= 0) {
				if (same(apex, pl) || area2(apex, pr, left) <= 1e-9) {
					pl = left;
					li = i;
				} else {
					corner = pr;
					ci = ri;
				}
			}
			if (corner != null) {
				if (!same(path.get(path.size() - 1), corner)) {
					path.add(corner);
					at.add(ci);
				}
				apex = pr = pl = corner;
				li = ri = i = ci;
			}
		}
		if (!same(path.get(path.size() - 1), end) || path.size() == 1) {
			if (same(path.get(path.size() - 1), end))
				path.remove(path.size() - 1);
			path.add(end);
			at.add(portals.size() - 1);
		}
		return path;
	}
}
