/* Stand-in for the maker's thunderheadeng.gui.guiToolBar: a fixed tool bar. */
package thunderheadeng.gui;

import javax.swing.JToolBar;

public class guiToolBar extends JToolBar {
	public guiToolBar() {
		setFloatable(false);
	}

	public guiToolBar(int orientation) {
		super(orientation);
		setFloatable(false);
	}
}
