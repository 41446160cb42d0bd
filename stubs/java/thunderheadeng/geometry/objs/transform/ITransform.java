/* Stand-in for the maker's thunderheadeng.geometry library (objs): a placement of geometry. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;
import javax.vecmath.Matrix4d;

public interface ITransform extends Serializable {
	Matrix4d getMatrix();
}
