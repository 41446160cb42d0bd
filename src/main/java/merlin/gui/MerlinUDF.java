package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * A quantity field of the program: given a unit, it shows and checks its range in that unit; given a unit
 * type (an index of the unit systems), it shows the value in the current unit system and checks the range
 * in SI.
 */
public class MerlinUDF extends guiUnitDoubleField implements UnitUpdatableComponent {
	private final DoubleVR d_vr;
	private final Unit<?> d_vrUnit;

	public MerlinUDF(Unit<?> unit) {
		this(unit, (DoubleVR) null);
	}

	public MerlinUDF(Unit<?> unit, UnitDoubleVR vr) {
		this(unit, (DoubleVR) null);
		// The range goes to the base field; no check of this class's own applies.
		setValueRange(vr);
	}

	/** A field of the given width in columns, showing values in their own unit. */
	public MerlinUDF(int columns, UnitDoubleVR vr) {
		// A null unit shows each value in its own unit.
		this((Unit<?>) null, (DoubleVR) null);
		setColumns(columns);
		setValueRange(vr);
	}

	public MerlinUDF(Unit<?> unit, DoubleVR vr) {
		super(unit);
		d_vr = vr;
		d_vrUnit = unit;
	}

	public MerlinUDF(double value, DoubleVR vr, Unit<?> unit) {
		this(unit, vr);
		setValue(new UnitDouble(value, unit));
	}

	public MerlinUDF(int unitType) {
		this(unitType, (DoubleVR) null);
	}

	public MerlinUDF(int unitType, DoubleVR vr) {
		super(displayUnit(unitType));
		d_vr = vr;
		// The range is checked in the SI unit, whatever unit is shown.
		d_vrUnit = SIUS.unit(unitType);
		// The field is registered so that a change of unit system calls update.
		UnitUpdator.addComp(this);
	}

	/** Shows the value in the unit (the unit system changed). */
	@Override
	public void update(Unit<?> unit) {
		setDisplayUnit(unit);
	}

	public MerlinUDF(double value, DoubleVR vr, int unitType) {
		this(unitType, vr);
		// The value is taken in the SI unit. If that unit is metres, a value of 2 means 2 m,
		// whatever unit is shown.
		setValue(new UnitDouble(value, d_vrUnit));
	}

	/** The unit of this type in the current unit system (SI without a program). */
	public static Unit<?> displayUnitOf(int unitType) {
		return displayUnit(unitType);
	}

	static Unit<?> displayUnit(int unitType) {
		MerlinApp app = MerlinApp.getApp();
		// Without a running app the unit is the SI one.
		return app == null ? SIUS.unit(unitType) : app.getUnitSystem().getUnit(unitType);
	}

	@Override
	protected String check(UnitDouble value) {
		String err = super.check(value);
		// The range is checked only after the base check passes, in d_vrUnit.
		if (err == null && d_vr != null && !d_vr.contains(value.getValue(d_vrUnit)))
			err = "The value must be " + d_vr + (d_vrUnit.toString().isEmpty() ? "" : " " + d_vrUnit) + ".";
		return err;
	}
}
