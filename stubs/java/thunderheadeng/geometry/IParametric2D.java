/* Stand-in for the maker's thunderheadeng.geometry library: a 2D curve given by a parameter t in [0, 1]. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

public interface IParametric2D {
	Point2d get(double t);
}
