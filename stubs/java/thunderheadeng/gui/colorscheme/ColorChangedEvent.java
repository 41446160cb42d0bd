/* Stand-in for the maker's thunderheadeng.gui.colorscheme.ColorChangedEvent: a color of a ColorManager changed. */
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

public class ColorChangedEvent extends EventObject {
	private final String d_key;

	public ColorChangedEvent(ColorManager source, String key) {
		super(source);
		d_key = key;
	}

	/** The key of the changed color, or null when the whole scheme changed. */
	public String getKey() {
		return d_key;
	}
}
