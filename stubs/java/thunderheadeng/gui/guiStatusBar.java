/* Stand-in for the maker's thunderheadeng.gui.guiStatusBar: a bar with a message on the left and panes added
 * after it, each taking a share of the spare width. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class guiStatusBar extends JPanel {
	private guiStatusMessage d_msg;
	private final List<Component> d_panes = new ArrayList<>();
	private final List<Double> d_weights = new ArrayList<>();

	public guiStatusBar() {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	public void setStatusMessage(guiStatusMessage msg) {
		d_msg = msg;
		relayout();
	}

	public guiStatusMessage getStatusMessage() {
		return d_msg;
	}

	/** Adds a pane; returns its index. */
	public int addPane(Component c, double weight) {
		d_panes.add(c);
		d_weights.add(weight);
		relayout();
		return d_panes.size() - 1;
	}

	public void removePane(int index) {
		if (index >= 0 && index < d_panes.size() && d_panes.get(index) != null) {
			d_panes.set(index, null);
			relayout();
		}
	}

	public Component getPane(int index) {
		return d_panes.get(index);
	}

	private void relayout() {
		removeAll();
		int x = 0;
		if (d_msg != null)
			add(d_msg, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		for (int i = 0; i < d_panes.size(); i++) {
			if (d_panes.get(i) == null)
				continue;
			add(new JSeparator(SwingConstants.VERTICAL), new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 4, 0, 4), 0, 0));
			add(d_panes.get(i), new GridBagConstraints(x++, 0, 1, 1, d_weights.get(i), 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		revalidate();
		repaint();
	}
}
