/* Stand-in for the maker's thunderheadeng.util.IntVR: a range of valid int values. */
package thunderheadeng.util;

import java.io.Serializable;

public class IntVR implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int d_min;
    private final boolean d_minInc;

    private IntVR(int min, boolean minInclusive) {
        d_min = min;
        d_minInc = minInclusive;
    }

    public static IntVR above(int min, boolean inclusive) {
        return new IntVR(min, inclusive);
    }

    public boolean contains(int v) {
        return d_minInc ? v >= d_min : v > d_min;
    }

    @Override
    public String toString() {
        return (d_minInc ? ">= " : "> ") + d_min;
    }
}
