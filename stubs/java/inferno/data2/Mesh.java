/* Stand-in for the simulator engine (inferno.data2): the navigation mesh: vertices, triangles and winged edges. */
package inferno.data2;

import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;

public class Mesh {
	private final List<Vertex> d_verts;
	private final List<Tri> d_tris;
	private final List<WingedEdge> d_edges;
	private double d_x0, d_y0, d_cell;
	private int d_nx, d_ny;
	private List<Tri>[] d_grid;

	public Mesh(List<Vertex> verts, List<Tri> tris, List<WingedEdge> edges) {
		d_verts = verts;
		d_tris = tris;
		d_edges = edges;
	}

	public List<Vertex> getVerts() { return d_verts; }
	public List<Tri> getTris() { return d_tris; }
	public List<WingedEdge> getEdges() { return d_edges; }

	/** builds a grid over the triangles for point location */
	@SuppressWarnings("unchecked")
	public void postBuild() {
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (Vertex v : d_verts) {
			x0 = Math.min(x0, v.p.x); y0 = Math.min(y0, v.p.y);
			x1 = Math.max(x1, v.p.x); y1 = Math.max(y1, v.p.y);
		}
		if (d_tris.isEmpty())
			return;
		int n = (int) Math.ceil(Math.sqrt(d_tris.size()));
		d_cell = Math.max(Math.max(x1 - x0, y1 - y0) / n, 1e-3);
		d_x0 = x0; d_y0 = y0;
		d_nx = (int) ((x1 - x0) / d_cell) + 1;
		d_ny = (int) ((y1 - y0) / d_cell) + 1;
		d_grid = new List[d_nx * d_ny];
		for (Tri t : d_tris) {
			double ax = Math.min(t.v[0].p.x, Math.min(t.v[1].p.x, t.v[2].p.x)), bx = Math.max(t.v[0].p.x, Math.max(t.v[1].p.x, t.v[2].p.x));
			double ay = Math.min(t.v[0].p.y, Math.min(t.v[1].p.y, t.v[2].p.y)), by = Math.max(t.v[0].p.y, Math.max(t.v[1].p.y, t.v[2].p.y));
			for (int i = cx(ax); i <= cx(bx); i++)
				for (int j = cy(ay); j <= cy(by); j++) {
					int k = j * d_nx + i;
					if (d_grid[k] == null)
						d_grid[k] = new ArrayList<>();
					d_grid[k].add(t);
				}
		}
	}

	private int cx(double x) { return Math.max(0, Math.min(d_nx - 1, (int) ((x - d_x0) / d_cell))); }
	private int cy(double y) { return Math.max(0, Math.min(d_ny - 1, (int) ((y - d_y0) / d_cell))); }

	/** the triangle under p whose height is nearest p's (within 2 m), or null */
	public Tri getTri(Point3d p) {
		List<Tri> cands = d_tris;
		if (d_grid != null) {
			cands = d_grid[cy(p.y) * d_nx + cx(p.x)];
			if (cands == null)
				return null;
		}
		Tri best = null;
		double bestDz = 2.0;
		for (Tri t : cands)
			if (t.containsXY(p, 1e-9)) {
				double dz = Math.abs(t.zAt(p) - p.z);
				if (dz < bestDz) {
					bestDz = dz;
					best = t;
				}
			}
		return best;
	}
}
