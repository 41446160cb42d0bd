/* Stand-in for the maker's thunderheadeng.geometry library (objs): a group of geometry. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import thunderheadeng.geometry.AABox;

public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;
	public final List<IGeom> members;

	public GeomGroup(List<? extends IGeom> members) {
		this.members = new ArrayList<>(members);
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		for (IGeom g : members)
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public int getNumPrims(int mask) {
		int n = 0;
		for (IGeom g : members)
			n += g.getNumPrims(mask);
		return n;
	}
}
