/*
 * Adapts the variant editor to quantities: values are converted to the field's display unit before
 * being shown in a cell or described, and cells use a unit-aware table editor in that unit.
 */
package merlin.gui.value;

import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/** Edits a variant of quantities, in the unit of the given field. */
public class UDVarEditor extends AVarEditor<UnitDouble> {
	private final ValueField<UnitDouble> d_field;

	public UDVarEditor(ValueField<UnitDouble> field) {
		d_field = field;
	}

	/**
	 * Fields other than guiUnitDoubleField have no display unit, so values fall back to the
	 * dimensionless ONE.
	 */
	private Unit<?> unit() {
		return d_field instanceof guiUnitDoubleField ? ((guiUnitDoubleField) d_field).getDisplayUnit() : Unit.ONE;
	}

	@Override
	protected Class<?> getValueClass() {
		return UnitDouble.class;
	}

	@Override
	protected TableCellEditor getValueEditor() {
		return new guiTable.UnitDoubleEditor(unit());
	}

	@Override
	protected Object toCell(UnitDouble value) {
		return value.convert(unit());
	}

	@Override
	protected String describeValue(UnitDouble value) {
		return value.convert(unit()).toString();
	}
}
