/* Stand-in for the maker's thunderheadeng.util.DoubleVR: a range of valid double values. */
package thunderheadeng.util;

import java.io.Serializable;

public class DoubleVR implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_min, d_max;
    private final boolean d_minInc, d_maxInc;

    public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
        d_min = min;
        d_max = max;
        d_minInc = minInclusive;
        d_maxInc = maxInclusive;
    }

    public static DoubleVR above(double min, boolean inclusive) {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
    }

    public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
        return new DoubleVR(min, max, minInclusive, maxInclusive);
    }

    public boolean contains(double v) {
        return (d_minInc ? v >= d_min : v > d_min) && (d_maxInc ? v <= d_max : v < d_max);
    }

    @Override
    public String toString() {
        if (d_max == Double.POSITIVE_INFINITY) return (d_minInc ? ">= " : "> ") + Global.format(d_min);
        return "between " + Global.format(d_min) + " and " + Global.format(d_max);
    }
}
