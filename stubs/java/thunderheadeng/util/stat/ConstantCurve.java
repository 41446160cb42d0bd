/* Stand-in for the maker's thunderheadeng.util.stat.ConstantCurve: always the same value. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class ConstantCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    public ConstantCurve(UnitDouble val) {
        super(val, val, val);
    }

    public UnitDouble getValue() {
        return d_avg;
    }

    @Override
    public UnitDouble getValue(Random r) {
        return d_avg;
    }

    @Override
    double sample(Random r, double min, double max, double avg) {
        return avg;
    }
}
