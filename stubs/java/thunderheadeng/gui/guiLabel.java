/* Stand-in for the maker's thunderheadeng.gui.guiLabel: a label. */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel {
	public guiLabel() {
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}

	public guiLabel(String text, Icon icon) {
		super(text, icon, LEADING);
	}
}
