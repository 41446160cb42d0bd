/* Stand-in for the maker's thunderheadeng.util.stat.LogNormCurve: a log-normal distribution with the given mean
   and standard deviation (of the values themselves), truncated to [min, max]. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class LogNormCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_stDev;

    public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble stDev) {
        super(min, max, avg);
        d_stDev = stDev;
    }

    public UnitDouble getStDev() {
        return d_stDev;
    }

    @Override
    double sample(Random r, double min, double max, double avg) {
        double sd = d_stDev.getValue(d_avg.getUnit());
        if (avg <= 0) return min;
        double s2 = Math.log(1 + sd * sd / (avg * avg));
        double mu = Math.log(avg) - s2 / 2, sigma = Math.sqrt(s2);
        return truncated(r, min, max, () -> Math.exp(mu + sigma * r.nextGaussian()));
    }

    @Override
    Object[] fields() {
        return new Object[] { d_min, d_max, d_avg, d_stDev };
    }
}
