/* Stand-in for the maker's thunderheadeng.gui.guiURLLabel: a link label that opens its URL in the browser. */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class guiURLLabel extends JLabel {
	private final String d_url;

	public guiURLLabel(String url) {
		super("<html><a href=\"" + url + "\">" + url + "</a></html>");
		d_url = url;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Win32.launchURL(d_url);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(guiURLLabel.this, "Unable to open " + d_url, "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	public String getURL() {
		return d_url;
	}
}
