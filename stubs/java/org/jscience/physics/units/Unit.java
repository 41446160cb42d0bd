/* Stand-in for the JScience 3 class org.jscience.physics.units.Unit (not served by Maven Central):
   a thin wrapper handing the work on to JScience 4.3.1's javax.measure.unit.Unit. */
package org.jscience.physics.units;

import java.io.Serializable;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Unit<Q> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Unit<Object> ONE = new Unit<>(javax.measure.unit.Unit.ONE);

    final javax.measure.unit.Unit d_u;

    Unit(javax.measure.unit.Unit u) {
        d_u = u;
    }

    /** Wraps a JScience 4 unit, keeping base units as BaseUnit. */
    public static <Q> Unit<Q> valueOf(javax.measure.unit.Unit<?> u) {
        if (u instanceof javax.measure.unit.BaseUnit) return new BaseUnit<>(u);
        return new Unit<>(u);
    }

    public <A> Unit<A> alternate(String symbol) {
        return valueOf(d_u.alternate(symbol));
    }

    public Unit<?> times(Unit<?> that) {
        return valueOf(d_u.times(that.d_u));
    }

    public Unit<?> divide(Unit<?> that) {
        return valueOf(d_u.divide(that.d_u));
    }

    public Unit<?> pow(int n) {
        return valueOf(d_u.pow(n));
    }

    /** Converter from this unit to the given one; throws ConversionException if the dimensions differ. */
    public Converter getConverterTo(Unit<?> that) {
        return new Converter(d_u.getConverterTo(that.d_u));
    }

    /** True if values of this unit convert to the other (same dimension). */
    public boolean isCompatible(Unit<?> that) {
        return d_u.isCompatible(that.d_u);
    }

    public javax.measure.unit.Dimension getDimension() {
        return d_u.getDimension();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && d_u.equals(((Unit<?>) o).d_u);
    }

    @Override
    public int hashCode() {
        return d_u.hashCode();
    }

    @Override
    public String toString() {
        return d_u.toString();
    }
}
