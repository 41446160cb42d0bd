/* Stand-in for the maker's curve base (thunderheadeng.util.stat): a distribution between min and max, sampled in
   the unit of its average and compared by value. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

abstract class ACurve implements ICurve, Serializable {
    private static final long serialVersionUID = 1L;

    protected final UnitDouble d_min, d_max, d_avg;

    ACurve(UnitDouble min, UnitDouble max, UnitDouble avg) {
        d_min = min;
        d_max = max;
        d_avg = avg;
    }

    public UnitDouble getAvg() {
        return d_avg;
    }

    public UnitDouble getMin() {
        return d_min;
    }

    public UnitDouble getMax() {
        return d_max;
    }

    /** Draws a number in the unit of the average (only called with min < max). */
    abstract double sample(Random r, double min, double max, double avg);

    @Override
    public UnitDouble getValue(Random r) {
        Unit<?> u = d_avg.getUnit();
        double min = d_min.getValue(u), max = d_max.getValue(u);
        if (!(min < max)) return new UnitDouble(min, u);
        return new UnitDouble(Math.max(min, Math.min(max, sample(r, min, max, d_avg.getValueNoUnit()))), u);
    }

    /** Draws from a normal distribution until the value is in [min, max] (at most 100 times, then clamps). */
    static double truncated(Random r, double min, double max, java.util.function.DoubleSupplier draw) {
        double v = draw.getAsDouble();
        for (int i = 0; i < 100 && (v < min || v > max); i++)
            v = draw.getAsDouble();
        return v;
    }

    Object[] fields() {
        return new Object[] { d_min, d_max, d_avg };
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(fields(), ((ACurve) o).fields());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() ^ Arrays.hashCode(fields());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(fields());
    }
}
