/* Stand-in for the JScience 3 class org.jscience.physics.units.SI: the SI units, each handing the work on to
   JScience 4.3.1's javax.measure.unit.SI. */
package org.jscience.physics.units;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class SI {
    private SI() {}

    public static final BaseUnit<Object> METER = new BaseUnit<>(javax.measure.unit.SI.METER);
    public static final BaseUnit<Object> SECOND = new BaseUnit<>(javax.measure.unit.SI.SECOND);
    public static final Unit<Object> RADIAN = Unit.valueOf(javax.measure.unit.SI.RADIAN);
    public static final Unit<Object> SQUARE_METRE = Unit.valueOf(javax.measure.unit.SI.SQUARE_METRE);
    public static final Unit<Object> METERS_PER_SECOND = Unit.valueOf(javax.measure.unit.SI.METERS_PER_SECOND);

    public static <Q> Unit<Q> MILLI(Unit<Q> u) {
        return Unit.valueOf(javax.measure.unit.SI.MILLI(u.d_u));
    }

    public static <Q> Unit<Q> CENTI(Unit<Q> u) {
        return Unit.valueOf(javax.measure.unit.SI.CENTI(u.d_u));
    }

    public static <Q> Unit<Q> KILO(Unit<Q> u) {
        return Unit.valueOf(javax.measure.unit.SI.KILO(u.d_u));
    }
}
