/* Stand-in for the maker's thunderheadeng.geometry library (objs): an open polyline. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import thunderheadeng.geometry.AABox;

public class PolyLine implements ICurve {
	private static final long serialVersionUID = 1L;
	public final Point3d[] pts;

	public PolyLine(Point3d[] pts) {
		this.pts = pts;
	}

	@Override
	public Point3d[] getPoints() { return pts; }

	@Override
	public AABox getBoundingBox(AABox box) {
		for (Point3d p : pts)
			box.add(p);
		return box;
	}
}
