/* Stand-in for the maker's thunderheadeng.gui.MultiLineLabel: read-only wrapped text (newlines kept). */
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MultiLineLabel extends JTextArea {
	public MultiLineLabel(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
		setBorder(null);
	}
}
