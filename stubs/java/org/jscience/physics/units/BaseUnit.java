/* Stand-in for the JScience 3 class org.jscience.physics.units.BaseUnit: wraps javax.measure.unit.BaseUnit (JScience 4.3.1). */
package org.jscience.physics.units;

public class BaseUnit<Q> extends Unit<Q> {
    private static final long serialVersionUID = 1L;

    BaseUnit(javax.measure.unit.Unit<?> u) {
        super(u);
    }

}
