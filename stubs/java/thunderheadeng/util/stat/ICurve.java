/* Stand-in for the maker's thunderheadeng.util.stat.ICurve: a distribution of numbers with units, bounded by a
   minimum and maximum. */
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

public interface ICurve extends IDistributedVal<UnitDouble> {
    UnitDouble getAvg();

    UnitDouble getMin();

    UnitDouble getMax();
}
