/* Stand-in for the maker's thunderheadeng.geometry library: small 3D helpers. */
package thunderheadeng.geometry;

import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Util3D {
	/** the plane of a simple polygon, or null if it has no area */
	public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean normalize) {
		if (pts.size() < 3 || simplePolygonArea(pts) < 1e-12)
			return null;
		return new Plane3d(normalize, pts.toArray(new Point3d[0]));
	}

	/** the area of a simple planar polygon */
	public static double simplePolygonArea(List<Point3d> pts) {
		Vector3d n = new Vector3d();
		for (int i = 0; i < pts.size(); i++) {
			Vector3d c = new Vector3d();
			c.cross(new Vector3d(pts.get(i)), new Vector3d(pts.get((i + 1) % pts.size())));
			n.add(c);
		}
		return n.length() / 2;
	}

	public static Point3d add(Point3d a, Tuple3d b) {
		Point3d p = new Point3d(a);
		p.add(b);
		return p;
	}

	public static Point3d getMidPoint(Point3d a, Point3d b) {
		Point3d p = new Point3d();
		p.interpolate(a, b, 0.5);
		return p;
	}

	/** Whether the vector lies in (runs parallel to) the plane. */
	public static boolean areParallel(Plane3d p, Vector3d v, double eps) {
		Vector3d n = p.getNormal();
		return Math.abs(n.dot(v)) <= eps * n.length() * v.length();
	}

	public static boolean areParallel(Vector3d a, Vector3d b, double eps) {
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c.length() <= eps * a.length() * b.length();
	}
}
