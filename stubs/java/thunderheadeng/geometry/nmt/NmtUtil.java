/* Stand-in for the maker's thunderheadeng.geometry library (nmt, the non-manifold model): group helpers. */
package thunderheadeng.geometry.nmt;

import java.util.function.IntPredicate;

public class NmtUtil {
	/** true if one of the groups passes the test */
	public static boolean testGroups(int[] groups, IntPredicate test) {
		for (int g : groups)
			if (test.test(g))
				return true;
		return false;
	}
}
