/* Stand-in for the maker's thunderheadeng.geometry library: transform helpers. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class ShapeUtil {
	/** p carried through the inverse of xform */
	public static Point3d invXform(Matrix4d xform, Point3d p) {
		Matrix4d inv = new Matrix4d(xform);
		inv.invert();
		Point3d r = new Point3d(p);
		inv.transform(r);
		return r;
	}
}
