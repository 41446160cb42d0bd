/* Stand-in for the maker's thunderheadeng.gui.BooleanAction: an on/off action (Action.SELECTED_KEY) for
 * check-box menu items and toggle buttons; subclasses react in stateChanged(). */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class BooleanAction extends guiAction {
	public BooleanAction(String label, boolean selected) {
		this(label, selected, null);
	}

	public BooleanAction(String label, boolean selected, Icon icon) {
		super(label, icon);
		super.putValue(SELECTED_KEY, selected);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	@Override
	public void putValue(String key, Object value) {
		boolean was = isSelected();
		super.putValue(key, value);
		if (SELECTED_KEY.equals(key) && was != isSelected())
			stateChanged();
	}

	/** Called when the selection changes. */
	protected void stateChanged() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
