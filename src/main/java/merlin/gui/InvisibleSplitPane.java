/*
 * Removes the split pane's own border. When the UI is a BasicSplitPaneUI with a divider, the
 * divider's border is replaced by an empty one; other UIs keep their divider border.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/** A split pane whose divider and border are not drawn. */
public class InvisibleSplitPane extends JSplitPane {
	public InvisibleSplitPane(int orientation, boolean continuous, Component left, Component right) {
		super(orientation, continuous, left, right);
		setBorder(null);
		if (getUI() instanceof BasicSplitPaneUI) {
			BasicSplitPaneDivider d = ((BasicSplitPaneUI) getUI()).getDivider();
			if (d != null)
				d.setBorder(BorderFactory.createEmptyBorder());
		}
	}
}
