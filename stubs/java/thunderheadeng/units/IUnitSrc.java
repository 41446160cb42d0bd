/* Stand-in for the maker's thunderheadeng.units.IUnitSrc: something that supplies a unit. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public interface IUnitSrc {
    Unit<?> getUnit();
}
