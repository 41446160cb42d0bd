/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a planar face with holes;
   it triangulates itself (holes bridged into the outer loop, ear clipping, then edge flips towards Delaunay, which
   raises the smallest angles). */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

public class Face extends AModelObj implements thunderheadeng.geometry.objs.IFace {
	private static final long serialVersionUID = 1L;
	public Plane3d plane;
	public int[] groups;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();
	/** the outer loop first, then the holes */
	final List<List<Vertex>> loops;

	Face(List<List<Vertex>> loops, int[] groups) {
		this.loops = loops;
		this.groups = groups;
		calcPlane();
	}

	public void calcPlane() {
		List<Vertex> outer = loops.get(0);
		Point3d[] pts = new Point3d[outer.size()];
		for (int i = 0; i < pts.length; i++)
			pts[i] = outer.get(i).loc;
		plane = new Plane3d(true, pts);
	}

	/** turns the face over */
	public void flip() {
		for (List<Vertex> l : loops)
			java.util.Collections.reverse(l);
		calcPlane();
	}

	@Override
	public Point3d[][] getLoops() {
		Point3d[][] r = new Point3d[loops.size()][];
		for (int i = 0; i < r.length; i++) {
			r[i] = new Point3d[loops.get(i).size()];
			for (int j = 0; j < r[i].length; j++)
				r[i][j] = loops.get(i).get(j).loc;
		}
		return r;
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		return box.add(getBounds());
	}

	public AABox getBounds() {
		AABox b = new AABox();
		for (Vertex v : loops.get(0))
			b.add(v.loc);
		return b;
	}

	// ---- triangulation in the plane's 2D projection

	private transient double[][] d_uv;

	private double cross(int o, int a, int b) {
		return (d_uv[a][0] - d_uv[o][0]) * (d_uv[b][1] - d_uv[o][1]) - (d_uv[a][1] - d_uv[o][1]) * (d_uv[b][0] - d_uv[o][0]);
	}

	private double area(List<Integer> loop) {
		double s = 0;
		for (int i = 0; i < loop.size(); i++) {
			double[] p = d_uv[loop.get(i)], q = d_uv[loop.get((i + 1) % loop.size())];
			s += p[0] * q[1] - q[0] * p[1];
		}
		return s / 2;
	}

	private boolean same(int a, int b) {
		return Math.abs(d_uv[a][0] - d_uv[b][0]) < 1e-12 && Math.abs(d_uv[a][1] - d_uv[b][1]) < 1e-12;
	}

	/** true if segments ab and cd cross at a point inside both */
	private boolean crosses(int a, int b, int c, int d) {
		if (same(a, c) || same(a, d) || same(b, c) || same(b, d))
			return false;
		double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
		return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) && Math.abs(d1) > 1e-14 && Math.abs(d2) > 1e-14;
	}

	private boolean inTri(int p, int a, int b, int c) {
		if (same(p, a) || same(p, b) || same(p, c))
			return false;
		return cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0;
	}

	/** the triangles of the face, or an empty triangulation if it fails */
	public synchronized Triangulation triangulate(double minAngleDeg) {
		calcPlane();
		List<Vertex> all = new ArrayList<>();
		for (List<Vertex> l : loops)
			all.addAll(l);
		double ax = Math.abs(plane.a), ay = Math.abs(plane.b), az = Math.abs(plane.c);
		d_uv = new double[all.size()][];
		for (int i = 0; i < all.size(); i++) {
			Point3d p = all.get(i).loc;
			d_uv[i] = az >= ax && az >= ay ? new double[] { p.x, p.y } : ax >= ay ? new double[] { p.y, p.z } : new double[] { p.z, p.x };
		}
		List<List<Integer>> idx = new ArrayList<>();
		int k = 0;
		for (List<Vertex> l : loops) {
			List<Integer> li = new ArrayList<>();
			for (int i = 0; i < l.size(); i++)
				li.add(k++);
			idx.add(li);
		}
		List<Integer> poly = idx.get(0);
		boolean flipped = area(poly) < 0;
		if (flipped)
			java.util.Collections.reverse(poly);
		List<List<Integer>> holes = new ArrayList<>(idx.subList(1, idx.size()));
		for (List<Integer> h : holes)
			if (area(h) > 0)
				java.util.Collections.reverse(h);
		holes.sort((h1, h2) -> Double.compare(maxX(h2), maxX(h1)));
		while (!holes.isEmpty()) {
			List<Integer> h = holes.remove(0);
			int mi = 0;
			for (int i = 1; i < h.size(); i++)
				if (d_uv[h.get(i)][0] > d_uv[h.get(mi)][0])
					mi = i;
			int m = h.get(mi), best = -1;
			double bestD = Double.MAX_VALUE;
			for (int pi = 0; pi < poly.size(); pi++) {
				int p = poly.get(pi);
				double d = Math.hypot(d_uv[p][0] - d_uv[m][0], d_uv[p][1] - d_uv[m][1]);
				if (d < bestD && visible(m, p, poly, holes, h))
					best = pi;
				if (best == pi)
					bestD = d;
			}
			if (best < 0)
				return new Triangulation(new Point3d[0], new int[0]);
			List<Integer> merged = new ArrayList<>(poly.subList(0, best + 1));
			for (int i = 0; i <= h.size(); i++)
				merged.add(h.get((mi + i) % h.size()));
			merged.addAll(poly.subList(best, poly.size()));
			poly = merged;
		}
		List<int[]> tris = clip(poly);
		if (tris == null)
			return new Triangulation(new Point3d[0], new int[0]);
		flip(tris, poly);
		// output with one point per model vertex, in the outer loop's own winding
		Map<Vertex, Integer> vIx = new HashMap<>();
		List<Point3d> pts = new ArrayList<>();
		int[] out = new int[tris.size() * 3];
		int o = 0;
		for (int[] t : tris)
			for (int j = 0; j < 3; j++) {
				Vertex v = all.get(t[flipped ? 2 - j : j]);
				Integer ix = vIx.get(v);
				if (ix == null) {
					vIx.put(v, ix = pts.size());
					pts.add(v.loc);
				}
				out[o++] = ix;
			}
		return new Triangulation(pts.toArray(new Point3d[0]), out);
	}

	private double maxX(List<Integer> l) {
		double m = -Double.MAX_VALUE;
		for (int i : l)
			m = Math.max(m, d_uv[i][0]);
		return m;
	}

	private boolean visible(int m, int p, List<Integer> poly, List<List<Integer>> holes, List<Integer> h) {
		List<List<Integer>> ls = new ArrayList<>(holes);
		ls.add(poly);
		ls.add(h);
		for (List<Integer> l : ls)
			for (int i = 0; i < l.size(); i++)
				if (crosses(m, p, l.get(i), l.get((i + 1) % l.size())))
					return false;
		return true;
	}

	private List<int[]> clip(List<Integer> poly) {
		List<Integer> ring = new ArrayList<>(poly);
		List<int[]> tris = new ArrayList<>();
		int guard = 0;
		while (ring.size() > 3 && guard++ < 100000) {
			int n = ring.size(), ear = -1;
			for (int i = 0; i < n && ear < 0; i++) {
				int a = ring.get((i + n - 1) % n), b = ring.get(i), c = ring.get((i + 1) % n);
				if (cross(a, b, c) <= 1e-14)
					continue;
				boolean ok = true;
				for (int j : ring)
					if (j != a && j != b && j != c && inTri(j, a, b, c)) {
						ok = false;
						break;
					}
				if (ok)
					ear = i;
			}
			if (ear < 0) {
				// drop a collinear or degenerate vertex if there is one, else give up
				for (int i = 0; i < n && ear < 0; i++)
					if (Math.abs(cross(ring.get((i + n - 1) % n), ring.get(i), ring.get((i + 1) % n))) <= 1e-14)
						ear = i;
				if (ear < 0)
					return null;
				ring.remove(ear);
				continue;
			}
			tris.add(new int[] { ring.get((ear + n - 1) % n), ring.get(ear), ring.get((ear + 1) % n) });
			ring.remove(ear);
		}
		if (ring.size() == 3 && cross(ring.get(0), ring.get(1), ring.get(2)) > 1e-14)
			tris.add(new int[] { ring.get(0), ring.get(1), ring.get(2) });
		return tris;
	}

	private static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	/** Lawson flips of unconstrained edges whose opposite angles sum past pi */
	private void flip(List<int[]> tris, List<Integer> poly) {
		java.util.Set<Long> fixed = new java.util.HashSet<>();
		for (int i = 0; i < poly.size(); i++)
			fixed.add(key(poly.get(i), poly.get((i + 1) % poly.size())));
		boolean changed = true;
		for (int pass = 0; changed && pass < 10 * tris.size() + 10; pass++) {
			changed = false;
			Map<Long, int[]> owner = new HashMap<>();
			scan: for (int t = 0; t < tris.size(); t++)
				for (int j = 0; j < 3; j++) {
					int a = tris.get(t)[j], b = tris.get(t)[(j + 1) % 3];
					long e = key(a, b);
					if (fixed.contains(e))
						continue;
					int[] prev = owner.get(e);
					if (prev == null) {
						owner.put(e, new int[] { t, j });
						continue;
					}
					int[] t1 = tris.get(prev[0]), t2 = tris.get(t);
					int p = t1[(prev[1] + 2) % 3], q = t2[(j + 2) % 3];
					if (angle(p, a, b) + angle(q, a, b) > Math.PI + 1e-9 && cross(p, q, a) * cross(p, q, b) < 0) {
						int u = t1[prev[1]], v = t1[(prev[1] + 1) % 3];
						tris.set(prev[0], new int[] { p, u, q });
						tris.set(t, new int[] { q, v, p });
						if (cross(p, u, q) < 0)
							tris.set(prev[0], new int[] { p, q, u });
						if (cross(q, v, p) < 0)
							tris.set(t, new int[] { q, p, v });
						changed = true;
						break scan;
					}
				}
		}
	}

	/** the angle at p in triangle p, a, b */
	private double angle(int p, int a, int b) {
		double ux = d_uv[a][0] - d_uv[p][0], uy = d_uv[a][1] - d_uv[p][1], vx = d_uv[b][0] - d_uv[p][0], vy = d_uv[b][1] - d_uv[p][1];
		return Math.abs(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
	}
}
