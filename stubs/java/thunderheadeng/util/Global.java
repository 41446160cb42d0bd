/* Stand-in for the maker's thunderheadeng.util.Global: number formatting for display. */
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class Global {
    private static final ThreadLocal<DecimalFormat> s_fmt =
            ThreadLocal.withInitial(() -> new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)));

    public static String format(double d) {
        return s_fmt.get().format(d);
    }

    /** The value and its unit, e.g. "1.5 m". */
    public static String format(UnitDouble ud) {
        return format(ud.getValueNoUnit()) + " " + ud.getUnit();
    }

    /** The value converted to the unit, with the unit. */
    public static String format(UnitDouble ud, Unit<?> unit) {
        return format(ud.getValue(unit)) + " " + unit;
    }
}
