/* Stand-in for the maker's thunderheadeng.geometry library (objs): no geometry. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;

public class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	@Override
	public AABox getBoundingBox(AABox box) { return box; }

	@Override
	public int getNumPrims(int mask) { return 0; }

	private Object readResolve() { return INSTANCE; }
}
