/* Stand-in for the maker's thunderheadeng.geometry library: a 3D curve given by a parameter t in [0, 1]. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

public interface IParametric3D {
	Point3d get(double t);
}
