/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): faces and curves that share
   vertices; vertices lying on another segment are imprinted into it, so coincident geometry shares edges, and each
   edge carries the groups of all geometry that uses it. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.Plane3d;

public class Model implements thunderheadeng.geometry.objs.IGeom, Cloneable {
	private static final long serialVersionUID = 1L;
	private static final double EPS = 1e-6, TOUCH = 1e-3;

	/** the faces of one group */
	public static class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		public final List<Face> faces = new ArrayList<>();
	}

	/** the faces carrying the group; the flags are kept for callers */
	public synchronized Group getGroup(int group, boolean faces, boolean edges, boolean vertices) {
		Group g = new Group();
		for (Face f : d_faces)
			if (NmtUtil.testGroups(f.groups, x -> x == group))
				g.faces.add(f);
		return g;
	}

	/** removes the face; its unused vertices stay (the flags are kept for callers) */
	public synchronized void deleteFace(Face f, boolean edges, boolean vertices) {
		if (d_faces.remove(f))
			d_edges = null;
	}

	private static class Curve implements Serializable {
		private static final long serialVersionUID = 1L;
		List<Vertex> pts;
		final int[] groups;

		Curve(List<Vertex> pts, int[] groups) {
			this.pts = pts;
			this.groups = groups;
		}
	}

	private List<Vertex> d_verts = new ArrayList<>();
	private List<Face> d_faces = new ArrayList<>();
	private List<Curve> d_curves = new ArrayList<>();
	private transient List<Edge> d_edges;
	private transient Map<String, Vertex> d_lookup;

	private Vertex vertex(Point3d p) {
		if (d_lookup == null) {
			d_lookup = new HashMap<>();
			for (Vertex v : d_verts)
				d_lookup.put(key(v.loc), v);
		}
		String k = key(p);
		Vertex v = d_lookup.get(k);
		if (v == null) {
			v = new Vertex(new Point3d(p));
			v.index = d_verts.size();
			d_verts.add(v);
			d_lookup.put(k, v);
		}
		return v;
	}

	private static String key(Point3d p) {
		return Math.round(p.x / EPS) + "," + Math.round(p.y / EPS) + "," + Math.round(p.z / EPS);
	}

	private List<Vertex> loop(Point3d[] pts, boolean closed) {
		List<Vertex> l = new ArrayList<>();
		for (Point3d p : pts) {
			Vertex v = vertex(p);
			if (l.isEmpty() || l.get(l.size() - 1) != v)
				l.add(v);
		}
		if (closed && l.size() > 1 && l.get(0) == l.get(l.size() - 1))
			l.remove(l.size() - 1);
		return l;
	}

	/** a model of one polygon face, group 0 */
	public static Model fromPolygon(Point3d[] pts) {
		Model m = new Model();
		m.addFace(new Point3d[][] { pts }, new int[] { 0 });
		return m;
	}

	@Override
	public thunderheadeng.geometry.AABox getBoundingBox(thunderheadeng.geometry.AABox box) {
		for (Face f : getFaces())
			box.add(f.getBounds());
		for (Curve c : d_curves)
			for (Vertex v : c.pts)
				box.add(v.loc);
		return box;
	}

	@Override
	public int getNumPrims(int mask) {
		return d_faces.size() + d_curves.size();
	}

	/** adds a face (outer loop, then holes); null if the outer loop has no area */
	public synchronized Face addFace(Point3d[][] loops, int[] groups) {
		List<List<Vertex>> ls = new ArrayList<>();
		for (Point3d[] pts : loops) {
			List<Vertex> l = loop(pts, true);
			if (l.size() >= 3)
				ls.add(l);
			else if (ls.isEmpty())
				return null;
		}
		if (ls.isEmpty())
			return null;
		Face f = new Face(ls, groups.clone());
		d_faces.add(f);
		d_edges = null;
		return f;
	}

	/**
	 * adds a convex face in the given plane; where it overlaps a coplanar face of the model, the overlap is added as a
	 * face carrying both faces' groups (the per-edge groups are kept for callers)
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups) {
		List<Face> before = new ArrayList<>(d_faces);
		Face f = addFace(loops, groups);
		if (f == null)
			return false;
		f.plane = plane;
		for (Face g : before) {
			Plane3d q = g.plane;
			if (Math.abs(q.a * plane.a + q.b * plane.b + q.c * plane.c) < 1 - 1e-9 || Math.abs(plane.distance(g.loops.get(0).get(0).loc)) > EPS)
				continue;
			List<Point3d> clip = new ArrayList<>();
			for (Vertex v : g.loops.get(0))
				clip.add(v.loc);
			for (Point3d[] l : loops)
				clip = clipConvex(clip, l, plane);
			if (clip.size() >= 3 && thunderheadeng.geometry.Util3D.simplePolygonArea(clip) > EPS) {
				java.util.TreeSet<Integer> gs = new java.util.TreeSet<>();
				for (int x : g.groups) gs.add(x);
				for (int x : groups) gs.add(x);
				addFace(new Point3d[][] { clip.toArray(new Point3d[0]) }, gs.stream().mapToInt(Integer::intValue).toArray());
			}
		}
		return true;
	}

	/**
	 * adds a planar face (outer loop, then holes), imprinted on the coplanar faces it overlaps: each such face loses
	 * the overlap, which becomes a face carrying both faces' groups; the part overlapping nothing gets the groups given
	 */
	public synchronized void imprintFace(Point3d[][] loops, int[] groups) {
		Face nf = addFace(loops, groups);
		if (nf == null)
			return;
		d_faces.remove(nf);
		javax.vecmath.Vector3d n = nf.plane.getNormal(), e1 = new javax.vecmath.Vector3d(), e2 = new javax.vecmath.Vector3d();
		e1.cross(n, Math.abs(n.x) < 0.6 ? new javax.vecmath.Vector3d(1, 0, 0) : new javax.vecmath.Vector3d(0, 1, 0));
		e1.normalize();
		e2.cross(n, e1);
		Point3d o = nf.loops.get(0).get(0).loc;
		Point3d[] basis = { o, new Point3d(e1), new Point3d(e2) };
		java.awt.geom.Area full = area(nf, basis), rest = new java.awt.geom.Area(full);
		boolean overlap = false;
		for (Face g : new ArrayList<>(d_faces)) {
			if (Math.abs(g.plane.getNormal().dot(n)) < 1 - 1e-9 || Math.abs(nf.plane.distance(g.loops.get(0).get(0).loc)) > EPS
					|| !g.getBounds().intersects(nf.getBounds(), EPS))
				continue;
			java.awt.geom.Area ga = area(g, basis), in = new java.awt.geom.Area(ga);
			in.intersect(full);
			if (size(loops(in)) <= EPS * EPS)
				continue;
			overlap = true;
			d_faces.remove(g);
			boolean flip = g.plane.getNormal().dot(n) < 0;
			ga.subtract(full);
			addFaces(ga, basis, flip, g.groups);
			TreeSet<Integer> gs = new TreeSet<>();
			for (int x : g.groups) gs.add(x);
			for (int x : groups) gs.add(x);
			addFaces(in, basis, flip, gs.stream().mapToInt(Integer::intValue).toArray());
			rest.subtract(in);
		}
		if (overlap)
			addFaces(rest, basis, false, groups);
		else
			d_faces.add(nf);
		d_edges = null;
	}

	/** the face's region in the 2D coordinates of the basis (origin, u axis, v axis) */
	private static java.awt.geom.Area area(Face f, Point3d[] b) {
		java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double(java.awt.geom.Path2D.WIND_EVEN_ODD);
		for (List<Vertex> l : f.loops)
			for (int i = 0; i < l.size(); i++) {
				javax.vecmath.Vector3d d = new javax.vecmath.Vector3d();
				d.sub(l.get(i).loc, b[0]);
				double u = d.x * b[1].x + d.y * b[1].y + d.z * b[1].z, v = d.x * b[2].x + d.y * b[2].y + d.z * b[2].z;
				if (i == 0)
					p.moveTo(u, v);
				else
					p.lineTo(u, v);
				if (i == l.size() - 1)
					p.closePath();
			}
		return new java.awt.geom.Area(p);
	}

	/** the loops of a region, each as {u, v} points */
	private static List<List<double[]>> loops(java.awt.geom.Area a) {
		List<List<double[]>> r = new ArrayList<>();
		double[] c = new double[6];
		for (java.awt.geom.PathIterator it = a.getPathIterator(null); !it.isDone(); it.next()) {
			int t = it.currentSegment(c);
			if (t == java.awt.geom.PathIterator.SEG_MOVETO)
				r.add(new ArrayList<>());
			if (t != java.awt.geom.PathIterator.SEG_CLOSE)
				r.get(r.size() - 1).add(new double[] { c[0], c[1] });
		}
		return r;
	}

	private static double signedArea(List<double[]> l) {
		double s = 0;
		for (int i = 0; i < l.size(); i++) {
			double[] p = l.get(i), q = l.get((i + 1) % l.size());
			s += p[0] * q[1] - q[0] * p[1];
		}
		return s / 2;
	}

	private static double size(List<List<double[]>> ls) {
		double s = 0;
		for (List<double[]> l : ls)
			s += signedArea(l);
		return Math.abs(s);
	}

	/** adds the faces of a region, each outer loop with the holes inside it, facing along the basis' normal or against it */
	private void addFaces(java.awt.geom.Area a, Point3d[] b, boolean flip, int[] groups) {
		List<List<double[]>> ls = loops(a);
		ls.removeIf(l -> Math.abs(signedArea(l)) <= EPS * EPS);
		double big = 0;
		for (List<double[]> l : ls)
			if (Math.abs(signedArea(l)) > Math.abs(big))
				big = signedArea(l);
		List<List<double[]>> holes = new ArrayList<>();
		for (List<double[]> l : ls)
			if (signedArea(l) * big < 0)
				holes.add(l);
		for (List<double[]> outer : ls) {
			if (holes.contains(outer))
				continue;
			java.awt.geom.Area oa = new java.awt.geom.Area(path(outer));
			List<Point3d[]> face = new ArrayList<>();
			face.add(points(outer, b, flip));
			for (List<double[]> h : holes) {
				java.awt.geom.Area ha = new java.awt.geom.Area(path(h));
				ha.subtract(oa);
				if (ha.isEmpty())
					face.add(points(h, b, !flip));
			}
			addFace(face.toArray(new Point3d[0][]), groups);
		}
	}

	private static java.awt.geom.Path2D path(List<double[]> l) {
		java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
		p.moveTo(l.get(0)[0], l.get(0)[1]);
		for (double[] q : l)
			p.lineTo(q[0], q[1]);
		p.closePath();
		return p;
	}

	/** the loop in 3D, counter-clockwise about the basis' normal (clockwise if cw) */
	private static Point3d[] points(List<double[]> l, Point3d[] b, boolean cw) {
		Point3d[] r = new Point3d[l.size()];
		for (int i = 0; i < r.length; i++) {
			double[] q = l.get(i);
			r[i] = new Point3d(b[0].x + q[0] * b[1].x + q[1] * b[2].x, b[0].y + q[0] * b[1].y + q[1] * b[2].y,
					b[0].z + q[0] * b[1].z + q[1] * b[2].z);
		}
		if ((signedArea(l) > 0) == cw)
			java.util.Collections.reverse(java.util.Arrays.asList(r));
		return r;
	}

	/** Sutherland-Hodgman: the part of poly inside the convex loop, both in the plane */
	private static List<Point3d> clipConvex(List<Point3d> poly, Point3d[] convex, Plane3d plane) {
		double sign = Math.signum(new Plane3d(true, convex).getNormal().dot(plane.getNormal()));
		for (int i = 0; i < convex.length && !poly.isEmpty(); i++) {
			Point3d a = convex[i], b = convex[(i + 1) % convex.length];
			javax.vecmath.Vector3d edge = new javax.vecmath.Vector3d(), in = new javax.vecmath.Vector3d();
			edge.sub(b, a);
			in.cross(plane.getNormal(), edge);
			in.scale(sign);
			List<Point3d> out = new ArrayList<>();
			for (int j = 0; j < poly.size(); j++) {
				Point3d p = poly.get(j), q = poly.get((j + 1) % poly.size());
				double dp = side(in, a, p), dq = side(in, a, q);
				if (dp >= 0)
					out.add(p);
				if ((dp >= 0) != (dq >= 0)) {
					Point3d x = new Point3d();
					x.interpolate(p, q, dp / (dp - dq));
					out.add(x);
				}
			}
			poly = out;
		}
		return poly;
	}

	private static double side(javax.vecmath.Vector3d in, Point3d a, Point3d p) {
		return in.x * (p.x - a.x) + in.y * (p.y - a.y) + in.z * (p.z - a.z);
	}

	/** adds an open polyline */
	public synchronized void addCurve(Point3d[] pts, int[] groups) {
		List<Vertex> l = loop(pts, false);
		if (l.size() >= 2) {
			d_curves.add(new Curve(l, groups.clone()));
			d_edges = null;
		}
	}

	public synchronized List<Face> getFaces() {
		build();
		return Collections.unmodifiableList(d_faces);
	}

	public synchronized List<Edge> getEdges() {
		build();
		return Collections.unmodifiableList(d_edges);
	}

	public synchronized List<Edge> getEdges(int group) {
		List<Edge> l = new ArrayList<>();
		for (Edge e : getEdges())
			if (NmtUtil.testGroups(e.groups, g -> g == group))
				l.add(e);
		return l;
	}

	/** a point inside the face: the centroid of its largest triangle */
	public Point3d findPointInFace(Face f) {
		Triangulation t = f.triangulate(0);
		Point3d best = null;
		double bestA = 0;
		for (int i = 0; i + 2 < t.tris.length; i += 3) {
			Point3d a = t.verts[t.tris[i]], b = t.verts[t.tris[i + 1]], c = t.verts[t.tris[i + 2]];
			javax.vecmath.Vector3d u = new javax.vecmath.Vector3d(), w = new javax.vecmath.Vector3d();
			u.sub(b, a);
			w.sub(c, a);
			u.cross(u, w);
			if (u.length() > bestA) {
				bestA = u.length();
				best = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
			}
		}
		return best;
	}

	/** splits every edge longer than maxLen into equal pieces */
	public synchronized void divideEdges(double maxLen) {
		build();
		if (!(maxLen > 0) || Double.isInfinite(maxLen))
			return;
		Map<Edge, List<Vertex>> splits = new HashMap<>();
		for (Edge e : d_edges) {
			int n = (int) Math.ceil(e.length() / maxLen);
			if (n < 2)
				continue;
			List<Vertex> vs = new ArrayList<>();
			for (int i = 1; i < n; i++) {
				Point3d p = new Point3d();
				p.interpolate(e.v1.loc, e.v2.loc, (double) i / n);
				vs.add(vertex(p));
			}
			splits.put(e, vs);
		}
		Map<String, Edge> map = edgeMap();
		for (Face f : d_faces)
			for (int i = 0; i < f.loops.size(); i++)
				f.loops.set(i, split(f.loops.get(i), true, map, splits));
		for (Curve c : d_curves)
			c.pts = split(c.pts, false, map, splits);
		d_edges = null;
		build();
	}

	private List<Vertex> split(List<Vertex> l, boolean closed, Map<String, Edge> map, Map<Edge, List<Vertex>> splits) {
		List<Vertex> r = new ArrayList<>();
		int n = closed ? l.size() : l.size() - 1;
		for (int i = 0; i < n; i++) {
			Vertex a = l.get(i), b = l.get((i + 1) % l.size());
			r.add(a);
			List<Vertex> mid = splits.get(map.get(ekey(a, b)));
			if (mid != null) {
				List<Vertex> m = new ArrayList<>(mid);
				if (map.get(ekey(a, b)).v1 != a)
					Collections.reverse(m);
				r.addAll(m);
			}
		}
		if (!closed)
			r.add(l.get(l.size() - 1));
		return r;
	}

	private static String ekey(Vertex a, Vertex b) {
		return Math.min(a.index, b.index) + "-" + Math.max(a.index, b.index);
	}

	private Map<String, Edge> edgeMap() {
		Map<String, Edge> m = new HashMap<>();
		for (Edge e : d_edges)
			m.put(ekey(e.v1, e.v2), e);
		return m;
	}

	/** imprints vertices that lie on segments, then derives the edges, their groups and faces */
	private void build() {
		if (d_edges != null)
			return;
		for (Face f : d_faces)
			for (int i = 0; i < f.loops.size(); i++)
				f.loops.set(i, imprint(f.loops.get(i), true));
		for (Curve c : d_curves)
			c.pts = imprint(c.pts, false);
		Map<String, Edge> map = new LinkedHashMap<>();
		Map<Edge, TreeSet<Integer>> groups = new HashMap<>();
		for (Face f : d_faces) {
			f.edgeLoops.clear();
			for (List<Vertex> l : f.loops) {
				FaceLoop fl = new FaceLoop();
				for (int i = 0; i < l.size(); i++) {
					Edge e = edge(map, groups, l.get(i), l.get((i + 1) % l.size()), f.groups);
					if (!e.faces.contains(f))
						e.faces.add(f);
					fl.edges.add(new EdgeUse(e, e.v1 != l.get(i)));
				}
				f.edgeLoops.add(fl);
			}
		}
		for (Curve c : d_curves)
			for (int i = 0; i + 1 < c.pts.size(); i++)
				edge(map, groups, c.pts.get(i), c.pts.get(i + 1), c.groups);
		for (Map.Entry<Edge, TreeSet<Integer>> e : groups.entrySet())
			e.getKey().groups = e.getValue().stream().mapToInt(Integer::intValue).toArray();
		d_edges = new ArrayList<>(map.values());
	}

	private static Edge edge(Map<String, Edge> map, Map<Edge, TreeSet<Integer>> groups, Vertex a, Vertex b, int[] gs) {
		Edge e = map.computeIfAbsent(ekey(a, b), k -> new Edge(a, b));
		TreeSet<Integer> s = groups.computeIfAbsent(e, k -> new TreeSet<>());
		for (int g : gs)
			s.add(g);
		return e;
	}

	private List<Vertex> imprint(List<Vertex> l, boolean closed) {
		List<Vertex> r = new ArrayList<>();
		int n = closed ? l.size() : l.size() - 1;
		for (int i = 0; i < n; i++) {
			Vertex a = l.get(i), b = l.get((i + 1) % l.size());
			r.add(a);
			List<double[]> on = new ArrayList<>();
			double len2 = a.loc.distanceSquared(b.loc);
			for (Vertex v : d_verts) {
				if (v == a || v == b || len2 == 0)
					continue;
				double t = ((v.loc.x - a.loc.x) * (b.loc.x - a.loc.x) + (v.loc.y - a.loc.y) * (b.loc.y - a.loc.y)
						+ (v.loc.z - a.loc.z) * (b.loc.z - a.loc.z)) / len2;
				if (t <= 1e-9 || t >= 1 - 1e-9)
					continue;
				Point3d q = new Point3d();
				q.interpolate(a.loc, b.loc, t);
				if (q.distance(v.loc) < TOUCH)
					on.add(new double[] { t, v.index });
			}
			on.sort((x, y) -> Double.compare(x[0], y[0]));
			for (double[] o : on)
				r.add(d_verts.get((int) o[1]));
		}
		if (!closed && !l.isEmpty())
			r.add(l.get(l.size() - 1));
		return r;
	}

	/** a deep copy */
	@Override
	public synchronized Object clone() {
		try {
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			try (java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(bo)) {
				o.writeObject(this);
			}
			try (java.io.ObjectInputStream i = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray()))) {
				return i.readObject();
			}
		} catch (java.io.IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
