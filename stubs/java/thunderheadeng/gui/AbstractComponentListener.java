/* Stand-in for the maker's thunderheadeng.gui.AbstractComponentListener: a ComponentListener doing nothing. */
package thunderheadeng.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public abstract class AbstractComponentListener implements ComponentListener {
	public void componentResized(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}
}
