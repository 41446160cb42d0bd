/* Stand-in for the simulator engine (inferno.data2): a point on a triangle. */
package inferno.data2;

import javax.vecmath.Point3d;

public class TriPoint {
	public final Tri tri;
	public final Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}
}
