/* Stand-in for the maker's thunderheadeng.gui.HTMLBtn: a button drawn as a link; its text is HTML (entities
 * such as &lt; are allowed). */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

public class HTMLBtn extends JButton {
	public HTMLBtn(String text) {
		super(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() || text.startsWith("<html>") ? text : "<html><u>" + text + "</u></html>");
	}
}
