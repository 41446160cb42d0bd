/* Stand-in for the maker's thunderheadeng.geometry library (objs): a line segment. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public class LineSeg extends PolyLine {
	private static final long serialVersionUID = 1L;

	public LineSeg(Point3d a, Point3d b) {
		super(new Point3d[] { a, b });
	}
}
