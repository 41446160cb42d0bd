package merlin.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/** Factories of the program's quantity fields, shown in the current unit system. */
public class MerlinValueFields {
	public static ValueField<thunderheadeng.units.UnitDouble> udFld(int unitType) {
		return new MerlinUDF(unitType);
	}

	/** A field whose range is given in the unit. */
	public static ValueField<thunderheadeng.units.UnitDouble> udFld(DoubleVR vr, Unit<?> unit, int unitType) {
		// The check below replaces MerlinUDF's, so only vr is tested, in the given unit; the field
		// still shows the current unit system's unit.
		MerlinUDF f = new MerlinUDF(unitType, (DoubleVR) null) {
			@Override
			protected String check(thunderheadeng.units.UnitDouble value) {
				return vr.contains(value.getValue(unit)) ? null : "The value must be " + vr + ".";
			}
		};
		return f;
	}

	public static ValueField<thunderheadeng.units.UnitDouble> udFld(UnitDoubleVR vr, int unitType) {
		guiUnitDoubleField f = new MerlinUDF(unitType);
		// The range is checked by the base field.
		f.setValueRange(vr);
		return f;
	}

}
