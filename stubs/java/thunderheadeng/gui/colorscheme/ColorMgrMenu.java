/* Stand-in for the maker's thunderheadeng.gui.colorscheme.ColorMgrMenu: a menu with an item per color of a
 * ColorManager (opening a color chooser) and one restoring the defaults. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ColorMgrMenu extends JMenu {
	public ColorMgrMenu(String title, ColorManager mgr) {
		super(title);
		for (String key : mgr.getKeys()) {
			JMenuItem item = new JMenuItem(mgr.getName(key) + "...");
			item.addActionListener(e -> {
				Color c = JColorChooser.showDialog(this, mgr.getName(key), mgr.getColor(key));
				if (c != null)
					mgr.setColor(key, c);
			});
			add(item);
		}
		addSeparator();
		JMenuItem reset = new JMenuItem("Restore Defaults");
		reset.addActionListener(e -> mgr.resetDefaults());
		add(reset);
	}
}
