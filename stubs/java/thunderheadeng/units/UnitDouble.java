/* Stand-in for the maker's thunderheadeng.units.UnitDouble: a number with its unit (org.jscience.physics.units),
   converted on request through JScience. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public class UnitDouble implements Serializable, Comparable<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private final double d_val;
    private final Unit<?> d_unit;

    public UnitDouble(double val, Unit<?> unit) {
        d_val = val;
        d_unit = unit;
    }

    public static UnitDouble convert(double val, Unit<?> from, Unit<?> to) {
        return new UnitDouble(from.getConverterTo(to).convert(val), to);
    }

    /** The value expressed in the given unit. */
    public double getValue(Unit<?> unit) {
        return unit == null || unit.equals(d_unit) ? d_val : d_unit.getConverterTo(unit).convert(d_val);
    }

    public double get(Unit<?> unit) {
        return getValue(unit);
    }

    /** The value in its own unit. */
    public double getValueNoUnit() {
        return d_val;
    }

    public double getRawValue() {
        return d_val;
    }

    public Unit<?> getUnit() {
        return d_unit;
    }

    public UnitDouble convert(Unit<?> unit) {
        return new UnitDouble(getValue(unit), unit);
    }

    public UnitDouble scale(double factor) {
        return new UnitDouble(d_val * factor, d_unit);
    }

    public UnitDouble add(UnitDouble o) {
        return new UnitDouble(d_val + o.getValue(d_unit), d_unit);
    }

    public UnitDouble sub(UnitDouble o) {
        return new UnitDouble(d_val - o.getValue(d_unit), d_unit);
    }

    @Override
    public int compareTo(UnitDouble o) {
        return Double.compare(d_val, o.getValue(d_unit));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnitDouble)) return false;
        UnitDouble u = (UnitDouble) o;
        if (d_unit == null || u.d_unit == null || d_unit.equals(u.d_unit))
            return d_val == u.d_val && java.util.Objects.equals(d_unit, u.d_unit);
        // the same quantity in compatible units (m and ft, 1/s and pers/s) is equal
        return d_unit.isCompatible(u.d_unit) && d_val == u.getValue(d_unit) && u.d_val == getValue(u.d_unit);
    }

    /** By dimension only, so that equal values in compatible units hash alike. */
    @Override
    public int hashCode() {
        return d_unit == null ? Double.hashCode(d_val) : d_unit.getDimension().hashCode();
    }

    @Override
    public String toString() {
        return d_val + " " + d_unit;
    }
}
