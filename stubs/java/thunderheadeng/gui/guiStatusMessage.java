/* Stand-in for the maker's thunderheadeng.gui.guiStatusMessage: the message part of a status bar. */
package thunderheadeng.gui;

import javax.swing.JLabel;

public class guiStatusMessage extends JLabel {
	public guiStatusMessage() {
		super(" ");
	}

	public void setMessage(String msg) {
		setText(msg == null || msg.isEmpty() ? " " : msg);
	}

	public String getMessage() {
		return getText().trim();
	}

	public void clear() {
		setMessage(null);
	}
}
