/* Stand-in for the maker's thunderheadeng.gui.guiMultiStateCheckBox: a check box with a third "don't care"
 * state (for a selection whose objects differ). Mode 0 = two states, mode 1 = the third one allowed. */
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import javax.swing.JCheckBox;

public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
	public static final int UNSELECTED = 0, SELECTED = 1, DONT_CARE = 2;

	private boolean d_dontCare = false;
	private boolean d_modified = false;
	private int d_mode = 0;

	public guiMultiStateCheckBox(String text) {
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected) {
		super(text, selected);
		addActionListener(e -> guiPanel.fireModified(this));
	}

	/** A click (the model still pressed) marks the box modified before its item listeners run. */
	@Override
	protected void fireItemStateChanged(ItemEvent e) {
		if (getModel().isPressed()) {
			d_dontCare = false;
			d_modified = true;
		}
		super.fireItemStateChanged(e);
	}

	public void setMode(int mode) {
		d_mode = mode;
		if (mode == 0)
			d_dontCare = false;
	}

	public int getMode() {
		return d_mode;
	}

	public int getState() {
		return d_dontCare ? DONT_CARE : (isSelected() ? SELECTED : UNSELECTED);
	}

	public void setState(int state) {
		if (state == DONT_CARE) {
			setSelected(false);
			d_dontCare = true;
		} else
			setSelected(state == SELECTED);
	}

	@Override
	public void setSelected(boolean b) {
		d_dontCare = false;
		super.setSelected(b);
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
