/* Stand-in for the maker's thunderheadeng.gui.TitleSeparator: a bold title followed by a line. */
package thunderheadeng.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitleSeparator extends JPanel {
	private final JLabel d_label;

	public TitleSeparator(String title) {
		super(new GridBagLayout());
		d_label = new JLabel(title);
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		add(d_label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		d_label.setToolTipText(text);
	}
}
