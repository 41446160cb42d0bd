/* Stand-in for the maker's thunderheadeng.gui.guiCheckBox: a check box that tracks user changes. */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox implements Modifiable {
	private boolean d_modified = false;

	public guiCheckBox(String text) {
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected) {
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
