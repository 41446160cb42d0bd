/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a face's triangles: vertex points and index triples. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

public class Triangulation {
	public final Point3d[] verts;
	public final int[] tris;

	public Triangulation(Point3d[] verts, int[] tris) {
		this.verts = verts;
		this.tris = tris;
	}
}
