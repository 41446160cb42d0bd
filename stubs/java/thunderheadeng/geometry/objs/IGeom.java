/* Stand-in for the maker's thunderheadeng.geometry library (objs): a piece of geometry. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import thunderheadeng.geometry.AABox;

public interface IGeom extends Serializable {
	/** adds this geometry's extent to box and returns it */
	AABox getBoundingBox(AABox box);

	/** the number of primitives (faces, curves) */
	default int getNumPrims(int mask) {
		return 1;
	}
}
