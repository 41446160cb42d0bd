/* Stand-in for the maker's thunderheadeng.geometry library: a 3D line segment curve. */
package thunderheadeng.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;

public class LineSeg3D implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	/** the point at parameter t in [0, 1] */
	public Point3d get(double t) {
		Point3d p = new Point3d();
		p.interpolate(p1, p2, t);
		return p;
	}

	public double length() {
		return p1.distance(p2);
	}
}
