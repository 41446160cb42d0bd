/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): base of the model's vertices, edges and faces. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

public abstract class AModelObj implements Serializable {
	private static final long serialVersionUID = 1L;
}
