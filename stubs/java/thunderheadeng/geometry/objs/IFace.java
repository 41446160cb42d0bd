/* Stand-in for the maker's thunderheadeng.geometry library (objs): a planar polygon face, with holes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface IFace extends IGeom {
	/** the outer loop first, then the holes */
	Point3d[][] getLoops();
}
