/* Stand-in for the maker's thunderheadeng.gui.guiDoubleField: a field holding a number within a range. */
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

public class guiDoubleField extends guiValueField<Double> {
	private DoubleVR d_range;

	public guiDoubleField() {
		this((DoubleVR) null);
	}

	public guiDoubleField(double value) {
		this((DoubleVR) null);
		setValue(value);
	}

	public guiDoubleField(DoubleVR range) {
		d_range = range;
	}

	public guiDoubleField(double value, DoubleVR range) {
		this(range);
		setValue(value);
	}

	public void setValueRange(DoubleVR range) {
		d_range = range;
	}

	public void setValue(double value) {
		setValue(Double.valueOf(value));
	}

	@Override
	protected Double parse(String text) {
		return Double.parseDouble(text);
	}

	@Override
	protected String format(Double value) {
		return Double.toString(value);
	}

	@Override
	protected String check(Double value) {
		return (d_range == null || d_range.contains(value)) ? null : "The value must be " + d_range + ".";
	}
}
