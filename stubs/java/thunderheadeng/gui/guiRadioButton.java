/* Stand-in for the maker's thunderheadeng.gui.guiRadioButton: a radio button that tracks user changes. */
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
	private boolean d_modified = false;

	public guiRadioButton(String text) {
		this(text, false);
	}

	public guiRadioButton(String text, boolean selected) {
		super(text, selected);
		addActionListener(e -> {
			d_modified = true;
			guiPanel.fireModified(this);
		});
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
