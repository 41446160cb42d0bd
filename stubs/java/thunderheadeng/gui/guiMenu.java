/* Stand-in for the maker's thunderheadeng.gui.guiMenu: a menu named by a label in which '&' marks the mnemonic. */
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu {
	public guiMenu(String label) {
		int amp = label.indexOf('&');
		if (amp >= 0 && amp + 1 < label.length()) {
			setMnemonic(Character.toUpperCase(label.charAt(amp + 1)));
			label = label.substring(0, amp) + label.substring(amp + 1);
		}
		setText(label);
	}
}
