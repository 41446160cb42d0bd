/* Stand-in for the maker's thunderheadeng.geometry library: a 2D line segment curve. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

public class LineSeg2D extends AParametric2D {
	private static final long serialVersionUID = 1L;
	public final Point2d p1, p2;

	public LineSeg2D(Point2d p1, Point2d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point2d get(double t) {
		Point2d p = new Point2d();
		p.interpolate(p1, p2, t);
		return p;
	}
}
