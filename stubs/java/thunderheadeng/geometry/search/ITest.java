/* Stand-in for the maker's thunderheadeng.geometry library: a spatial search test on bounding boxes. */
package thunderheadeng.geometry.search;

import thunderheadeng.geometry.AABox;

public interface ITest {
	boolean test(AABox bounds);
}
