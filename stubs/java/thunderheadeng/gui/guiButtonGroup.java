/* Stand-in for the maker's thunderheadeng.gui.guiButtonGroup: a ButtonGroup filled at construction. */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
	public guiButtonGroup(AbstractButton... buttons) {
		for (AbstractButton b : buttons)
			add(b);
	}
}
