/* Stand-in for the maker's thunderheadeng.geometry library: 2D Bezier curves (quadratic and cubic) given by their control points. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

public abstract class Spline2D extends AParametric2D {
	private static final long serialVersionUID = 1L;
	public final Point2d[] pts;

	protected Spline2D(Point2d... pts) {
		this.pts = pts;
	}

	/** de Casteljau evaluation of the control polygon */
	@Override
	public Point2d get(double t) {
		Point2d[] q = new Point2d[pts.length];
		for (int i = 0; i < q.length; ++i) q[i] = new Point2d(pts[i]);
		for (int n = q.length - 1; n > 0; --n)
			for (int i = 0; i < n; ++i) q[i].interpolate(q[i + 1], t);
		return q[0];
	}

	public static class Quadratic extends Spline2D {
		private static final long serialVersionUID = 1L;
		public Quadratic(Point2d p0, Point2d p1, Point2d p2) {super(p0, p1, p2);}
	}

	public static class Cubic extends Spline2D {
		private static final long serialVersionUID = 1L;
		public Cubic(Point2d p0, Point2d p1, Point2d p2, Point2d p3) {super(p0, p1, p2, p3);}
	}
}
