/*
 * Stores one UnitDouble as a function that has that value at every x. Equality and hashing depend
 * on that value alone.
 */
package merlin.data.value;

import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A function with the same value everywhere. */
public class ConstFunction1d implements IFunction1d {
    static final long serialVersionUID = 1L;

    public final UnitDouble val;

    public ConstFunction1d(UnitDouble val) {
        this.val = val;
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Unit<?> xUnit) {
        // Linear interpolation needs two points, so the value is placed at x 0 and x 1 in the
        // caller's unit. With xUnit in metres this gives (0 m, val) and (1 m, val), which is flat
        // between them.
        return new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(new UnitDouble(0, xUnit), val),
            new PiecewiseFunction1d.Entry(new UnitDouble(1, xUnit), val));
    }

    @Override
    public boolean equals(Object o) { return o instanceof ConstFunction1d && Objects.equals(val, ((ConstFunction1d)o).val); }

    @Override
    public int hashCode() { return Objects.hashCode(val); }

    @Override
    public String toString() { return String.valueOf(val); }
}
