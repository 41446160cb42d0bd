/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): a closed loop of edge uses. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

public class FaceLoop extends AModelObj {
	private static final long serialVersionUID = 1L;
	public final List<EdgeUse> edges = new ArrayList<>();
}
