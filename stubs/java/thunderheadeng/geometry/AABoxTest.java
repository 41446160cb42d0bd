/* Stand-in for the maker's thunderheadeng.geometry library: a search test for boxes that meet a box. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest {
	public final AABox box;
	public final double eps;

	public AABoxTest(AABox box, double eps) {
		this.box = box;
		this.eps = eps;
	}

	@Override
	public boolean test(AABox bounds) {
		return box.intersects(bounds, eps);
	}
}
