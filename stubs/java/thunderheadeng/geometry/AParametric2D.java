/* Stand-in for the maker's thunderheadeng.geometry library: base of the serializable 2D curves. */
package thunderheadeng.geometry;

import java.io.Serializable;

public abstract class AParametric2D implements IParametric2D, Serializable {
	private static final long serialVersionUID = 1L;
}
