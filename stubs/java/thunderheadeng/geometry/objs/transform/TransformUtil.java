/* Stand-in for the maker's thunderheadeng.geometry library (objs): transform helpers. */
package thunderheadeng.geometry.objs.transform;

import thunderheadeng.geometry.GeomConstants;

public class TransformUtil {
	public static final ITransform IDENTITY = new MatrixXform(GeomConstants.IDENTITY4);
}
