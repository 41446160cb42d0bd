/* Stand-in for the simulator engine (inferno.data2): a navigation mesh vertex. */
package inferno.data2;

import javax.vecmath.Point3d;

public class Vertex {
	public final Point3d p;
	public final int id;

	public Vertex(Point3d p, int id) {
		this.p = p;
		this.id = id;
	}
}
