/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a model vertex. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

public class Vertex extends AModelObj {
	private static final long serialVersionUID = 1L;
	public final Point3d loc;
	int index;

	public Vertex(Point3d loc) {
		this.loc = loc;
	}
}
