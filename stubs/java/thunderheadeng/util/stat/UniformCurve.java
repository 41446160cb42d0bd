/* Stand-in for the maker's thunderheadeng.util.stat.UniformCurve: uniform between min and max. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class UniformCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    public UniformCurve(UnitDouble min, UnitDouble max) {
        super(min, max, new UnitDouble((min.getValueNoUnit() + max.getValue(min.getUnit())) / 2, min.getUnit()));
    }

    @Override
    double sample(Random r, double min, double max, double avg) {
        return min + r.nextDouble() * (max - min);
    }
}
