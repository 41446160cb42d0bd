/* Stand-in for the maker's thunderheadeng.gui.guiIntField: a field holding a whole number within a range. */
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

public class guiIntField extends guiValueField<Integer> {
	private IntVR d_range;

	public guiIntField(int value) {
		this(value, null);
	}

	public guiIntField(int value, IntVR range) {
		d_range = range;
		setValue(value);
	}

	public void setValue(int value) {
		setValue(Integer.valueOf(value));
	}

	@Override
	protected Integer parse(String text) {
		return Integer.parseInt(text);
	}

	@Override
	protected String check(Integer value) {
		return (d_range == null || d_range.contains(value)) ? null : "The value must be " + d_range + ".";
	}
}
