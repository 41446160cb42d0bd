/* Stand-in for the maker's thunderheadeng.geometry library (objs): a polyline curve. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface ICurve extends IGeom {
	Point3d[] getPoints();
}
