/* Stand-in for the maker's thunderheadeng.geometry library: a plane a x + b y + c z + d = 0 with a unit normal. */
package thunderheadeng.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;
	public double a, b, c, d;

	public Plane3d(double a, double b, double c, double d) {
		double l = Math.sqrt(a * a + b * b + c * c);
		this.a = a / l;
		this.b = b / l;
		this.c = c / l;
		this.d = d / l;
	}

	/** the plane of a polygon (Newell's method); normalize is accepted for compatibility, the normal is always unit */
	public Plane3d(boolean normalize, Point3d[] pts) {
		double nx = 0, ny = 0, nz = 0;
		Point3d cen = new Point3d();
		for (int i = 0; i < pts.length; i++) {
			Point3d p = pts[i], q = pts[(i + 1) % pts.length];
			nx += (p.y - q.y) * (p.z + q.z);
			ny += (p.z - q.z) * (p.x + q.x);
			nz += (p.x - q.x) * (p.y + q.y);
			cen.add(p);
		}
		cen.scale(1.0 / pts.length);
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (l == 0)
			l = 1;
		a = nx / l;
		b = ny / l;
		c = nz / l;
		d = -(a * cen.x + b * cen.y + c * cen.z);
	}

	public Vector3d getNormal() { return new Vector3d(a, b, c); }
	public double distance(Point3d p) { return a * p.x + b * p.y + c * p.z + d; }
	/** the signed distance of p from the plane */
	public double dot(Point3d p) { return distance(p); }
	public boolean isValid() { return a * a + b * b + c * c > 0.5; }

	public boolean epsilonEquals(Plane3d o, double eps) {
		return Math.abs(a - o.a) <= eps && Math.abs(b - o.b) <= eps && Math.abs(c - o.c) <= eps && Math.abs(d - o.d) <= eps;
	}

	@Override
	public String toString() {
		return "Plane3d[" + a + ", " + b + ", " + c + ", " + d + "]";
	}
}
