/* Stand-in for the maker's thunderheadeng.gui.guiSeparator: a horizontal line. */
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
	public guiSeparator() {
	}
}
