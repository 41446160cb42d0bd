/* Stand-in for the maker's thunderheadeng.gui.colorscheme.ColorChangedListener. */
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

public interface ColorChangedListener extends EventListener {
	void colorChanged(ColorChangedEvent event);
}
