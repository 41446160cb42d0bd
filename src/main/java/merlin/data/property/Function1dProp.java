package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.value.IFunction1d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;

/** A property whose value is a function of one variable, with what the editor needs to show and check it. */
public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp {
    /** One axis: its description, unit type (see UnitSystem) and accepted values. */
    public static class Var {
        public final String desc;
        public final int unitType;
        public final UnitDoubleVR vr;
        public final Predicate<UnitDouble> filter;

        public Var(String desc, int unitType, UnitDoubleVR vr) {
            this.desc = desc;
            this.unitType = unitType;
            this.vr = vr;
            this.filter = vr::contains;
        }
    }

    /** A function the user can load (it may ask for parameters in a dialog over the component). */
    public static class PredefFunction {
        public final String desc;
        public final String longDesc;
        public final Function<Component, IFunction1d> func;

        public PredefFunction(String desc, String longDesc, Function<Component, IFunction1d> func) {
            this.desc = desc;
            this.longDesc = longDesc;
            this.func = func;
        }
    }

    public final String name;
    public final String desc;
    public final String displayName;
    public final Var x, y;
    /** Plot range: x minimum, y minimum, x maximum, y maximum (null for none). */
    public final UnitDouble[] minMax;
    public final PredefFunction[] predef;

    public Function1dProp(String key, IFunction1d def, String name, String desc, String displayName, Var x, Var y,
                          UnitDouble[] minMax, PredefFunction[] predef) {
        super(key, def);
        this.name = name;
        this.desc = desc;
        this.displayName = displayName;
        this.x = x;
        this.y = y;
        this.minMax = minMax;
        this.predef = predef;
    }

    @Override
    public String getDisplayName() { return displayName; }
}
