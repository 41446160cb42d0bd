/* Stand-in for the maker's thunderheadeng.geometry library (objs): a planar polygon with holes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;

public class Poly implements IFace {
	private static final long serialVersionUID = 1L;
	public final Point3d[][] loops;

	public Poly(Point3d[]... loops) {
		this.loops = loops;
	}

	@Override
	public Point3d[][] getLoops() { return loops; }

	@Override
	public AABox getBoundingBox(AABox box) {
		for (Point3d p : loops[0])
			box.add(p);
		return box;
	}
}
