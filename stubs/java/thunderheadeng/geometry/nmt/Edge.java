/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a model edge: the groups of all geometry that uses it and the faces it bounds. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;
import thunderheadeng.geometry.LineSeg3D;

public class Edge extends AModelObj {
	private static final long serialVersionUID = 1L;
	public final Vertex v1, v2;
	public int[] groups = new int[0];
	public final List<Face> faces = new ArrayList<>();
	public final LineSeg3D curve;

	public Edge(Vertex v1, Vertex v2) {
		this.v1 = v1;
		this.v2 = v2;
		curve = new LineSeg3D(v1.loc, v2.loc);
	}

	public double length() {
		return v1.loc.distance(v2.loc);
	}
}
