/* Stand-in for the simulator engine (inferno.data2): assembles triangles, vertices and winged edges into a Mesh. */
package inferno.data2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point3d;

public class MeshBuilder {
	public enum ErrorLevel { LIGHT, CRITICAL }

	public static class Error {
		public final ErrorLevel level;
		public final String msg, fix;
		public final Collection<MObj> offendingObjs;

		public Error(ErrorLevel level, String msg, String fix, Collection<MObj> offendingObjs) {
			this.level = level;
			this.msg = msg;
			this.fix = fix;
			this.offendingObjs = offendingObjs;
		}
	}

	public static abstract class MObj {
	}

	public static class MTri extends MObj {
		public final ANode node;
		public final Tri.Terrain terrain;
		public final int[] v;
		int index;

		MTri(ANode node, Tri.Terrain terrain, int[] v) {
			this.node = node;
			this.terrain = terrain;
			this.v = v;
		}
	}

	public static class MEdge extends MObj {
		public final int v1, v2, type;
		public final ANode node;

		MEdge(int v1, int v2, int type, ANode node) {
			this.v1 = v1;
			this.v2 = v2;
			this.type = type;
			this.node = node;
		}
	}

	private final List<Point3d> d_points;
	private final List<MTri> d_tris = new ArrayList<>();
	private final List<MEdge> d_marked = new ArrayList<>();
	private final Map<Long, List<MTri>> d_edgeTris = new HashMap<>();

	public MeshBuilder(List<Point3d> points) {
		d_points = points;
	}

	private static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	/** adds a triangle; degenerate ones are refused with null */
	public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3) {
		if (i1 == i2 || i2 == i3 || i1 == i3)
			return null;
		Point3d a = d_points.get(i1), b = d_points.get(i2), c = d_points.get(i3);
		javax.vecmath.Vector3d u = new javax.vecmath.Vector3d(), w = new javax.vecmath.Vector3d();
		u.sub(b, a);
		w.sub(c, a);
		u.cross(u, w);
		if (u.length() < 1e-12)
			return null;
		MTri t = new MTri(node, terrain, new int[] { i1, i2, i3 });
		t.index = d_tris.size();
		d_tris.add(t);
		for (int k = 0; k < 3; k++)
			d_edgeTris.computeIfAbsent(key(t.v[k], t.v[(k + 1) % 3]), x -> new ArrayList<>()).add(t);
		return t;
	}

	public MEdge addExitDoorEdge(ANode node, int i1, int i2) { return mark(new MEdge(i1, i2, EdgeData.EXIT, node)); }
	public MEdge addDoorEdge(ANode node, int i1, int i2) { return mark(new MEdge(i1, i2, EdgeData.DOOR, node)); }
	public MEdge addBoundaryEdge(int i1, int i2) { return mark(new MEdge(i1, i2, EdgeData.BOUNDARY, null)); }

	private MEdge mark(MEdge e) {
		d_marked.add(e);
		return e;
	}

	public List<MTri> getAdjTris(MEdge e) {
		List<MTri> l = d_edgeTris.get(key(e.v1, e.v2));
		return l == null ? new ArrayList<>() : l;
	}

	public int indexOf(MTri t) {
		return t.index;
	}

	/** builds the mesh; problems go to errors */
	public Mesh finish(List<Error> errors, Object lengthUnit) {
		List<Vertex> verts = new ArrayList<>();
		for (Point3d p : d_points)
			verts.add(new Vertex(p, verts.size()));
		List<Tri> tris = new ArrayList<>();
		for (MTri m : d_tris) {
			Tri t = new Tri(m.node, m.terrain, new Vertex[] { verts.get(m.v[0]), verts.get(m.v[1]), verts.get(m.v[2]) }, tris.size());
			tris.add(t);
			if (m.node != null)
				m.node.d_tris.add(t);
		}
		Map<Long, WingedEdge> edgeMap = new HashMap<>();
		List<WingedEdge> edges = new ArrayList<>();
		for (MTri m : d_tris) {
			Tri t = tris.get(m.index);
			for (int k = 0; k < 3; k++) {
				int a = m.v[k], b = m.v[(k + 1) % 3];
				WingedEdge e = edgeMap.get(key(a, b));
				if (e == null) {
					e = new WingedEdge(verts.get(a), verts.get(b));
					edgeMap.put(key(a, b), e);
					edges.add(e);
					e.t1 = t;
				} else if (e.t2 == null)
					e.t2 = t;
				else
					errors.add(new Error(ErrorLevel.CRITICAL, "More than two triangles share an edge.",
							"Check for overlapping components.", new ArrayList<>(getAdjTris(new MEdge(a, b, 0, null)))));
				t.edges[k] = e;
			}
		}
		for (MEdge m : d_marked) {
			WingedEdge e = edgeMap.get(key(m.v1, m.v2));
			if (e == null) {
				if (m.type != EdgeData.BOUNDARY)
					errors.add(new Error(ErrorLevel.LIGHT, "A door edge touches no triangle.", "Check the door's geometry.",
							Arrays.asList(m)));
				continue;
			}
			// doors win over boundaries
			if (e.data.type == EdgeData.PLAIN || m.type != EdgeData.BOUNDARY) {
				e.data = new EdgeData(m.type, m.node);
				if (m.node != null && !m.node.d_doorEdges.contains(e))
					m.node.d_doorEdges.add(e);
			}
		}
		// unmarked edges between two components are walls: components join only through doors
		for (WingedEdge e : edges)
			if (e.data.type == EdgeData.PLAIN && e.t2 != null && e.t1.node != e.t2.node)
				e.data = new EdgeData(EdgeData.BOUNDARY, null);
		return new Mesh(verts, tris, edges);
	}
}
