/*
 * Supplies the SI unit of each quantity type as one shared instance over a fixed table. UnitSystem
 * uses this table as its reference: getType matches a unit against it, and getType(int, boolean)
 * falls back to it when SI is asked for or no model is loaded.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The SI unit system (metres, seconds). */
public class SIUS extends UnitSystem {
    private static final Unit<?> PERS = pers();
    /**
     * The order must match EnglishUS entry for entry, since both tables are read with the same
     * type numbers. For example, entry 6 is centimetres here and inches there.
     */
    private static final Unit<?>[] UNITS = {
        SI.METER,
        SI.SECOND,
        SI.METER.pow(2),
        PERS.divide(SI.METER.pow(2)),
        SI.METER.pow(2),
        SI.METER.divide(SI.SECOND),
        SI.CENTI(SI.METER),
        NonSI.DEGREE_ANGLE,
        PERS.divide(SI.SECOND),
        PERS,
        NonSI.PERCENT,
        Unit.ONE,
        PERS.divide(SI.SECOND.times(SI.METER)),
        PERS.divide(SI.SECOND.times(SI.METER)),
        NonSI.DEGREE_ANGLE.divide(SI.SECOND),
        Unit.ONE.divide(SI.SECOND),
    };
    /**
     * Created after UNITS for the same static-order reason as in EnglishUS.
     */
    private static final SIUS s_instance = new SIUS();

    private SIUS() {
        super("SI", UNITS);
    }

    public static SIUS getInstance() { return s_instance; }

    /** The SI unit of the type. */
    public static Unit<?> unit(int type) { return UNITS[type]; }

    /** A value of the type in its SI unit. */
    public static UnitDouble newud(double val, int type) { return new UnitDouble(val, unit(type)); }
}
