package merlin.unitsystem;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import thunderheadeng.units.IUnitSrc;

/**
 * A system of display units. Quantities are identified by a type number:
 * 0 length, 1 time, 2 small area, 3 density, 4 area, 5 speed, 6 short length, 7 angle, 8 flow rate,
 * 9 person count, 10 percent, 11 dimensionless, 12 specific flow (steering), 13 specific flow (doors),
 * 14 angular speed, 15 rate.
 */
public abstract class UnitSystem {
    public static final int NUM_TYPES = 16;

    private final String d_name;
    private final Unit<?>[] d_units;

    protected UnitSystem(String name, Unit<?>[] units) {
        d_name = name;
        d_units = units;
    }

    public String getSystemName() { return d_name; }

    /** The unit this system shows a quantity of the type in. */
    public Unit<?> getUnit(int type) { return d_units[type]; }

    public Unit<?> getLength() { return getUnit(0); }

    @Override
    public String toString() { return d_name; }

    /** The type whose SI unit is the given unit, or -1. */
    public static int getType(Unit<?> siUnit) {
        for (int i = 0; i < NUM_TYPES; i++) if (SIUS.unit(i).equals(siUnit)) return i;
        return -1;
    }

    /** The unit of a type: always SI if si, else that of the program's current unit system. */
    public static IUnitSrc getType(int type, boolean si) {
        return () -> {
            if (si) return SIUS.unit(type);
            MerlinApp app = MerlinApp.getApp();
            return app == null || app.getData() == null ? SIUS.unit(type) : app.getUnitSystem().getUnit(type);
        };
    }

    static Unit<?> pers() { return Unit.ONE.alternate("pers"); }
}
