/* Stand-in for the maker's thunderheadeng.gui.GridBagHelper: lays out a form row by row in a GridBagLayout.
 * Row items: a String becomes a label, a Component takes the next column; after an item, an Integer is its
 * grid width (0 = the rest of the row), a Double its x weight, a double[] its {x, y} weights, an int[] its
 * {width, height}. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class GridBagHelper {
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	public int d_indent = 20;
	public int d_rowSpace = 4;
	public int d_colSpace = 6;

	private final Container d_panel;
	private int d_row = 0;
	private int d_level = 0;
	private boolean d_hasWeightX = false, d_hasWeightY = false;
	private final Deque<int[]> d_spacing = new ArrayDeque<>();

	public GridBagHelper(Container panel) {
		this(panel, false);
	}

	public GridBagHelper(Container panel, boolean border) {
		d_panel = panel;
		panel.setLayout(new GridBagLayout());
		if (border)
			addBorder();
	}

	public Container getPanel() {
		return d_panel;
	}

	public int getCurrentRow() {
		return d_row;
	}

	public void addBorder() {
		if (d_panel instanceof JComponent)
			((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	}

	public void indent() {
		d_level++;
	}

	public void unindent() {
		if (d_level > 0)
			d_level--;
	}

	public void pushSpacing(int colSpace, int rowSpace) {
		d_spacing.push(new int[] { d_colSpace, d_rowSpace });
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
	}

	public void popSpacing() {
		int[] s = d_spacing.pop();
		d_colSpace = s[0];
		d_rowSpace = s[1];
	}

	public GridBagHelper add(Object... items) {
		return addRow(items);
	}

	public GridBagHelper addRow(Object... items) {
		return addRow(0, items);
	}

	public GridBagHelper addIdentRow(Object... items) {
		return addRow(d_indent, items);
	}

	public GridBagHelper addFilledRow(Object item) {
		return addRow(0, new Object[] { item, REMAINING, 1.0 });
	}

	private GridBagHelper addRow(int extraIndent, Object[] items) {
		List<Component> comps = new ArrayList<>();
		List<GridBagConstraints> cons = new ArrayList<>();
		GridBagConstraints c = null;
		for (Object o : items) {
			if (o instanceof String || o instanceof Component) {
				Component comp = (o instanceof String) ? new guiLabel((String) o) : (Component) o;
				c = new GridBagConstraints();
				c.gridy = d_row;
				c.anchor = GridBagConstraints.WEST;
				c.fill = (comp instanceof JLabel || o instanceof String) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
				comps.add(comp);
				cons.add(c);
			} else if (c == null) {
				continue;
			} else if (o instanceof Integer) {
				c.gridwidth = (Integer) o;
			} else if (o instanceof Double) {
				c.weightx = (Double) o;
			} else if (o instanceof double[]) {
				c.weightx = ((double[]) o)[0];
				c.weighty = ((double[]) o)[1];
			} else if (o instanceof int[]) {
				c.gridwidth = ((int[]) o)[0];
				c.gridheight = ((int[]) o)[1];
			}
		}
		int x = 0;
		for (int i = 0; i < comps.size(); i++) {
			c = cons.get(i);
			c.gridx = x;
			if (c.weighty > 0) {
				c.fill = GridBagConstraints.BOTH;
				d_hasWeightY = true;
			}
			if (c.weightx > 0)
				d_hasWeightX = true;
			int left = (i == 0) ? d_level * d_indent + extraIndent : d_colSpace;
			c.insets = new Insets(d_row == 0 ? 0 : d_rowSpace, left, 0, 0);
			d_panel.add(comps.get(i), c);
			x += (c.gridwidth > 0) ? c.gridwidth : 1;
		}
		d_row++;
		return this;
	}

	/** Ends the form: spare room goes below and to the right of the rows. */
	public void finalizeRows() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = d_row;
		c.gridwidth = REMAINING;
		c.weightx = d_hasWeightX ? 0 : 1;
		c.weighty = d_hasWeightY ? 0 : 1;
		d_panel.add(Box.createGlue(), c);
	}
}
