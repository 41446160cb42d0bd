/* Stand-in for the maker's thunderheadeng.geometry library: intersections in 3D. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Inter3D {
	/** a point where the collinear segments ab and cd overlap (lines within distEps, overlap longer than lenEps), or null */
	public static Point3d lineSeglineSegOverlap(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double lenEps) {
		Vector3d u = new Vector3d();
		u.sub(b, a);
		double len = u.length();
		if (len <= lenEps || dist(a, u, c) > distEps || dist(a, u, d) > distEps)
			return null;
		u.scale(1 / len);
		double tc = param(a, u, c), td = param(a, u, d);
		double lo = Math.max(0, Math.min(tc, td)), hi = Math.min(len, Math.max(tc, td));
		if (hi - lo <= lenEps)
			return null;
		Point3d p = new Point3d(u);
		p.scale((lo + hi) / 2);
		p.add(a);
		return p;
	}

	private static double param(Point3d a, Vector3d u, Point3d p) {
		return (p.x - a.x) * u.x + (p.y - a.y) * u.y + (p.z - a.z) * u.z;
	}

	private static double dist(Point3d a, Vector3d u, Point3d p) {
		Vector3d w = new Vector3d();
		w.sub(p, a);
		Vector3d c = new Vector3d();
		c.cross(u, w);
		return c.length() / u.length();
	}

	/** sets out to where the line through p along dir meets the plane; false if they are parallel */
	public static boolean linePlaneIntersection(Point3d out, Point3d p, Tuple3d dir, Plane3d plane, double eps) {
		double den = plane.a * dir.x + plane.b * dir.y + plane.c * dir.z;
		if (Math.abs(den) <= eps)
			return false;
		double t = -plane.distance(p) / den;
		out.set(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
		return true;
	}
}
