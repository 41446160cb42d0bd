/* Stand-in for the maker's thunderheadeng.gui.guiResponder: gives the user feedback on a component of the view
 * (a beep for a refused action, a repaint after a change). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Toolkit;

public class guiResponder {
	private final Component d_comp;

	public guiResponder(Component comp) {
		d_comp = comp;
	}

	public Component getComponent() {
		return d_comp;
	}

	public void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public void repaint() {
		d_comp.repaint();
	}
}
