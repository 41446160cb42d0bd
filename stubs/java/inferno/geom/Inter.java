/* Stand-in for the simulator engine (inferno.geom): small geometric helpers. */
package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Inter {
	/** rotates t about the vertical axis through c by rads */
	public static void rotateTuple2D(Tuple3d t, double rads, Point3d c) {
		double x = t.x - c.x, y = t.y - c.y, cos = Math.cos(rads), sin = Math.sin(rads);
		t.x = c.x + x * cos - y * sin;
		t.y = c.y + x * sin + y * cos;
	}

	/** the signed angle from a to b seen from above, in (-pi, pi] */
	public static double angle(Vector3d a, Vector3d b) {
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}
}
