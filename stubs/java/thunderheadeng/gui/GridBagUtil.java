/* Stand-in for the maker's thunderheadeng.gui.GridBagUtil: one-call GridBagConstraints placement. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagUtil {
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double wx, double wy) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.WEST);
	}

	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double wx, double wy, int anchor) {
		if (!(c.getLayout() instanceof GridBagLayout))
			c.setLayout(new GridBagLayout());
		c.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
	}

	/** Adds a glue after the last row and column that takes the spare room. */
	public static void addGlue(Container c) {
		add(c, Box.createGlue(), 1000, 1000, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
