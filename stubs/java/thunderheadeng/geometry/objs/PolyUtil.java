/* Stand-in for the maker's thunderheadeng.geometry library (objs): polygon helpers. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;

public class PolyUtil {
	/** the loop without a repeated closing point, starting at start, closed again if asked */
	public static Point3d[] getLoop(Point3d[] pts, int start, boolean closed) {
		int n = pts.length;
		if (n > 1 && pts[0].epsilonEquals(pts[n - 1], 1e-12))
			n--;
		List<Point3d> l = new ArrayList<>();
		for (int i = 0; i < n; i++)
			l.add(pts[(start + i) % n]);
		if (closed && n > 0)
			l.add(l.get(0));
		return l.toArray(new Point3d[0]);
	}

	/** a polygon face with holes (outer loop first), or EmptyGeom if the outer loop has fewer than three points */
	public static IGeom newPoly(Point3d[][] loops) {
		Point3d[][] ls = new Point3d[loops.length][];
		for (int i = 0; i < ls.length; i++)
			ls[i] = getLoop(loops[i], 0, false);
		return ls.length == 0 || ls[0].length < 3 ? EmptyGeom.INSTANCE : new Poly(ls);
	}

	/** a polygon face, or EmptyGeom if it has fewer than three points */
	public static IGeom newPoly(Point3d[] pts) {
		Point3d[] loop = getLoop(pts, 0, false);
		return loop.length < 3 ? EmptyGeom.INSTANCE : new Poly(loop);
	}
}
