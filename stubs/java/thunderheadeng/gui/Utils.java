/* Stand-in for the maker's thunderheadeng.gui.Utils: small Swing helpers. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public class Utils {
	/** Keeps the tool bar's buttons from taking the keyboard focus. */
	public static void noToolBarFocus(JToolBar bar) {
		for (Component c : bar.getComponents())
			c.setFocusable(false);
	}
}
