/* Stand-in for the maker's thunderheadeng.gui.LinkStatus: enables components while a toggle is selected.
 * link: the dependents follow the toggle's selection; link2 also follows the toggle's own enabled state. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

public class LinkStatus {
	public static void link(AbstractButton toggle, Component... dependents) {
		Runnable upd = () -> {
			for (Component c : dependents)
				c.setEnabled(toggle.isSelected());
		};
		toggle.addItemListener(e -> upd.run());
		upd.run();
	}

	public static void link2(AbstractButton toggle, Component... dependents) {
		Runnable upd = () -> {
			for (Component c : dependents)
				c.setEnabled(toggle.isSelected() && toggle.isEnabled());
		};
		toggle.addItemListener(e -> upd.run());
		toggle.addPropertyChangeListener("enabled", e -> upd.run());
		upd.run();
	}
}
