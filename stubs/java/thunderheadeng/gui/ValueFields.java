/* Stand-in for the maker's thunderheadeng.gui.ValueFields: factories of typed fields. */
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

public class ValueFields {
	public static ValueField<Double> doubleFld(DoubleVR range) {
		return new guiDoubleField(range);
	}

	public static ValueField<Double> doubleFld(double value, DoubleVR range) {
		return new guiDoubleField(value, range);
	}
}
