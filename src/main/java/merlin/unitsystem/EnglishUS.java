/*
 * Supplies the English display units as one shared instance over a fixed table. Entries are
 * indexed by the type numbers listed in UnitSystem, so entry 5 (speed) is feet per minute, where
 * SI uses metres per second.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The English unit system (feet, inches, seconds). */
public class EnglishUS extends UnitSystem {
    /**
     * Must stay above UNITS: static fields initialise in textual order, and the table divides by
     * PERS, which would still be null if declared later.
     */
    private static final Unit<?> PERS = pers();
    private static final Unit<?>[] UNITS = {
        NonSI.FOOT,
        SI.SECOND,
        NonSI.FOOT.pow(2),
        PERS.divide(NonSI.FOOT.pow(2)),
        NonSI.FOOT.pow(2),
        NonSI.FOOT.divide(NonSI.MINUTE),
        NonSI.INCH,
        NonSI.DEGREE_ANGLE,
        PERS.divide(SI.SECOND),
        PERS,
        NonSI.PERCENT,
        Unit.ONE,
        PERS.divide(SI.SECOND.times(NonSI.FOOT)),
        PERS.divide(SI.SECOND.times(NonSI.FOOT)),
        NonSI.DEGREE_ANGLE.divide(SI.SECOND),
        Unit.ONE.divide(SI.SECOND),
    };
    /**
     * Declared after UNITS so the constructor passes the filled table, not null, to UnitSystem.
     */
    private static final EnglishUS s_instance = new EnglishUS();

    private EnglishUS() {
        super("English", UNITS);
    }

    public static EnglishUS getInstance() { return s_instance; }

    /** The English unit of the type. */
    public static Unit<?> unit(int type) { return UNITS[type]; }
}
