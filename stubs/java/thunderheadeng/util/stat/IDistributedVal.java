/* Stand-in for the maker's thunderheadeng.util.stat.IDistributedVal: a value drawn from a distribution. */
package thunderheadeng.util.stat;

import java.util.Random;

public interface IDistributedVal<T> {
    /** Draws a value using the given random source. */
    T getValue(Random r);
}
