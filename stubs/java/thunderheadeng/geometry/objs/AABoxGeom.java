/* Stand-in for the maker's thunderheadeng.geometry library (objs): a box solid. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;

public class AABoxGeom implements IGeom {
	private static final long serialVersionUID = 1L;
	public final Point3d min, max;

	public AABoxGeom(AABox box) {
		min = box.getMin();
		max = box.getMax();
	}

	/** the box between two corners; flags are kept for callers */
	public AABoxGeom(Point3d a, Point3d b, int flags) {
		this(new AABox(a, b));
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		return box.add(min).add(max);
	}

	@Override
	public int getNumPrims(int mask) { return 6; }
}
