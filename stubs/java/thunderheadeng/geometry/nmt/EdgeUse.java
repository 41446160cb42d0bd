/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a face loop's use of an edge, in the loop's direction. */
package thunderheadeng.geometry.nmt;

import thunderheadeng.geometry.LineSeg3D;

public class EdgeUse extends AModelObj {
	private static final long serialVersionUID = 1L;
	public final Edge edge;
	public final boolean reversed;

	public EdgeUse(Edge edge, boolean reversed) {
		this.edge = edge;
		this.reversed = reversed;
	}

	public LineSeg3D curve() {
		return reversed ? new LineSeg3D(edge.v2.loc, edge.v1.loc) : edge.curve;
	}
}
