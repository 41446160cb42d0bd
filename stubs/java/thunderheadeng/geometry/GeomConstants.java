/* Stand-in for the maker's thunderheadeng.geometry library: shared constants (read only by convention). */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class GeomConstants {
	public static final Point3d PNT3D_ORIGIN = new Point3d();
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
	public static final Matrix4d IDENTITY4 = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	public static final Matrix4d IDENTITY4d = IDENTITY4;
}
