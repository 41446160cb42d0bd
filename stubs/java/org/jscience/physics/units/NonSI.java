/* Stand-in for the JScience 3 class org.jscience.physics.units.NonSI: the non-SI units, each handing the work on to
   JScience 4.3.1's javax.measure.unit.NonSI. */
package org.jscience.physics.units;

public final class NonSI {
    private NonSI() {}

    public static final Unit<Object> PERCENT = Unit.valueOf(javax.measure.unit.NonSI.PERCENT);
    public static final Unit<Object> INCH = Unit.valueOf(javax.measure.unit.NonSI.INCH);
    public static final Unit<Object> FOOT = Unit.valueOf(javax.measure.unit.NonSI.FOOT);
    public static final Unit<Object> MINUTE = Unit.valueOf(javax.measure.unit.NonSI.MINUTE);
    public static final Unit<Object> HOUR = Unit.valueOf(javax.measure.unit.NonSI.HOUR);
    public static final Unit<Object> DEGREE_ANGLE = Unit.valueOf(javax.measure.unit.NonSI.DEGREE_ANGLE);
}
