/* Stand-in for the maker's thunderheadeng.units.UnitDoubleVR: a value range (bounds with units) that a UnitDouble
   can be checked against. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public class UnitDoubleVR implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, false, false);

    /** Lower and upper bounds; null means unbounded. */
    public final UnitDouble min, max;
    public final boolean minInclusive, maxInclusive;

    public UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return new UnitDoubleVR(min, null, inclusive, false);
    }

    public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive) {
        return above(new UnitDouble(min, unit), inclusive);
    }

    public static UnitDoubleVR between(double min, double max, Unit<?> unit, boolean minInclusive, boolean maxInclusive) {
        return new UnitDoubleVR(new UnitDouble(min, unit), new UnitDouble(max, unit), minInclusive, maxInclusive);
    }

    public boolean contains(UnitDouble v) {
        if (min != null) {
            int c = v.compareTo(min);
            if (c < 0 || (c == 0 && !minInclusive)) return false;
        }
        if (max != null) {
            int c = v.compareTo(max);
            if (c > 0 || (c == 0 && !maxInclusive)) return false;
        }
        return true;
    }
}
