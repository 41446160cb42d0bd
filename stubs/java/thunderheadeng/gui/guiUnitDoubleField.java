/* Stand-in for the maker's thunderheadeng.gui.guiUnitDoubleField: a field holding a quantity, shown in a
 * display unit ("1.5 m"), or without one in the unit of the value given; the unit after the number may be left
 * out or be the shown unit's symbol. */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

public class guiUnitDoubleField extends guiValueField<UnitDouble> {
	private Unit<?> d_unit;
	private UnitDoubleVR d_range;
	private Unit<?> d_valUnit;
	private final java.util.Map<UnitDouble, String[]> d_aliases = new java.util.HashMap<>();

	public guiUnitDoubleField(Unit<?> unit) {
		this(unit, null);
	}

	/** A field that starts at the range's lowest value. */
	public guiUnitDoubleField(Unit<?> unit, UnitDoubleVR range) {
		d_unit = unit;
		d_range = range;
		if (range != null && range.min != null) {
			setValue(range.min);
			setModified(false);
		}
	}

	public Unit<?> getDisplayUnit() {
		return d_unit;
	}

	/** Shows the value in another unit. */
	public void setDisplayUnit(Unit<?> unit) {
		UnitDouble v = getValue();
		boolean m = isModified();
		d_unit = unit;
		setValue(v);
		setModified(m);
	}

	public void setValueRange(UnitDoubleVR range) {
		d_range = range;
	}

	/** Gives a special value names: the first is shown for it, and any of them can be typed for it. */
	public void aliasValue(UnitDouble value, String... names) {
		d_aliases.put(value, names);
	}

	private String symbol() {
		String s = String.valueOf(shownUnit());
		return (shownUnit() == null || s.equals("") || s.equals("1") || s.equals("one")) ? "" : s;
	}

	@Override
	public UnitDouble getValue() {
		for (java.util.Map.Entry<UnitDouble, String[]> e : d_aliases.entrySet())
			for (String n : e.getValue())
				if (n.equalsIgnoreCase(getText().trim()))
					return e.getKey();
		return super.getValue();
	}

	/** The unit shown: the display unit, else that of the last value given. */
	private Unit<?> shownUnit() {
		return d_unit != null ? d_unit : d_valUnit;
	}

	@Override
	public void setValue(UnitDouble value) {
		if (value != null)
			d_valUnit = value.getUnit();
		String[] names = d_aliases.get(value);
		if (names != null && names.length > 0) {
			super.setValue(null);
			boolean m = isModified();
			setText(names[0]);
			setModified(m);
		} else
			super.setValue(value);
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		for (String[] names : d_aliases.values())
			for (String n : names)
				if (n.equalsIgnoreCase(getText().trim()))
					return true;
		return super.validateData(showErrors, focus);
	}

	@Override
	protected UnitDouble parse(String text) {
		String s = text.trim();
		String sym = symbol();
		if (!sym.isEmpty() && s.endsWith(sym))
			s = s.substring(0, s.length() - sym.length()).trim();
		return new UnitDouble(Double.parseDouble(s), shownUnit() != null ? shownUnit() : Unit.ONE);
	}

	@Override
	protected String format(UnitDouble value) {
		double v = value.getValue(shownUnit());
		String num = (v == Math.rint(v) && Math.abs(v) < 1e15) ? Long.toString((long) v) : Double.toString(Math.round(v * 1e6) / 1e6);
		String sym = symbol();
		return sym.isEmpty() ? num : num + " " + sym;
	}

	@Override
	protected String check(UnitDouble value) {
		return (d_range == null || d_range.contains(value)) ? null : "The value is out of range.";
	}
}
