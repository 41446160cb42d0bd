/* Stand-in for the maker's thunderheadeng.util.stat.StdNormCurve: a normal distribution (mean, standard deviation)
   truncated to [min, max]. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class StdNormCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_stdDev;

    public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stdDev) {
        super(min, max, avg);
        d_stdDev = stdDev;
    }

    public UnitDouble getStdDev() {
        return d_stdDev;
    }

    @Override
    double sample(Random r, double min, double max, double avg) {
        double sd = d_stdDev.getValue(d_avg.getUnit());
        return truncated(r, min, max, () -> avg + sd * r.nextGaussian());
    }

    @Override
    Object[] fields() {
        return new Object[] { d_min, d_max, d_avg, d_stdDev };
    }
}
