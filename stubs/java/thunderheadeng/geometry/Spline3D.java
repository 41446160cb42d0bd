/* Stand-in for the maker's thunderheadeng.geometry library: 3D Bezier curves (quadratic and cubic) given by their control points. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

public abstract class Spline3D implements IParametric3D, Serializable {
	private static final long serialVersionUID = 1L;
	public final Point3d[] pts;

	protected Spline3D(Point3d... pts) {
		this.pts = pts;
	}

	/** de Casteljau evaluation of the control polygon */
	@Override
	public Point3d get(double t) {
		Point3d[] q = new Point3d[pts.length];
		for (int i = 0; i < q.length; ++i) q[i] = new Point3d(pts[i]);
		for (int n = q.length - 1; n > 0; --n)
			for (int i = 0; i < n; ++i) q[i].interpolate(q[i + 1], t);
		return q[0];
	}

	public static class Quadratic extends Spline3D {
		private static final long serialVersionUID = 1L;
		public Quadratic(Point3d p0, Point3d p1, Point3d p2) {super(p0, p1, p2);}
	}

	public static class Cubic extends Spline3D {
		private static final long serialVersionUID = 1L;
		public Cubic(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {super(p0, p1, p2, p3);}
	}
}
