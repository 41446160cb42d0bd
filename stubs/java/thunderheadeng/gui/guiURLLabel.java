/* Stand-in for the maker's thunderheadeng.gui.guiURLLabel: a link label that opens its URL in the browser. */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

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
					Desktop.getDesktop().browse(new URI(d_url));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public String getURL() {
		return d_url;
	}
}
