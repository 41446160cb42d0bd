/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): picking by rays from the stand-in cameras. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The pickable content of a view. */
public interface IPickRoot {
    /** The nearest object hit by the ray, or null. */
    Object pick(Point3d begin, Vector3d dir);
}
