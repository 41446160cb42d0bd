/* Stand-in for the maker's thunderheadeng.gui.guiUtil: Swing helpers (icons from the classpath folder
 * thunderheadeng/gui/graphics, error boxes, HTML escaping, listener stripping, text shortening). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;

public class guiUtil {
	public enum ImageFilter {
		NORMAL, DISABLED
	}

	/** An icon from the classpath, or null if there is none. */
	public static Icon loadIcon(String path) {
		URL url = guiUtil.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	public static Icon loadTeciIcon(String name) {
		return loadIcon("thunderheadeng/gui/graphics/" + name);
	}

	public static String formatError(String msg, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return msg + ": " + t + "\n" + sw;
	}

	public static void showError(Component parent, String title, String msg, Throwable t) {
		if (t != null)
			t.printStackTrace();
		String text = (t == null || t.getLocalizedMessage() == null) ? msg : msg + "\n" + t.getLocalizedMessage();
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Application app, String title, String msg, Throwable t) {
		showError(app == null ? null : app.getActiveFrame(), title, msg, t);
	}

	public static String escapeHTML(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	public static Window getWindow(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	public static void group(AbstractButton... buttons) {
		ButtonGroup g = new ButtonGroup();
		for (AbstractButton b : buttons)
			g.add(b);
	}

	/** A tooltip of several lines (newlines kept). */
	public static void setLongTooltip(JComponent c, String text) {
		c.setToolTipText("<html>" + escapeHTML(text).replace("\n", "<br>") + "</html>");
	}

	/** A read-only HTML pane that looks like a label. */
	public static JEditorPane newHTMLLabel() {
		JEditorPane p = new JEditorPane("text/html", "");
		p.setEditable(false);
		p.setOpaque(false);
		p.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		p.setFont(UIManager.getFont("Label.font"));
		p.setBorder(null);
		return p;
	}

	/** The text cut (with "...") to fit the width in pixels. */
	public static String shorten(String s, int width, FontMetrics fm) {
		if (fm.stringWidth(s) <= width)
			return s;
		String dots = "...";
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n) + dots) > width)
			n--;
		return s.substring(0, n) + dots;
	}

	/** Takes the action, item and list-selection listeners off a widget until restore() is called. */
	public static IListenerStripper stripListeners(Component c) {
		if (c instanceof JComboBox) {
			JComboBox<?> cb = (JComboBox<?>) c;
			ActionListener[] al = cb.getActionListeners();
			ItemListener[] il = cb.getItemListeners();
			for (ActionListener l : al) cb.removeActionListener(l);
			for (ItemListener l : il) cb.removeItemListener(l);
			return () -> {
				for (ActionListener l : al) cb.addActionListener(l);
				for (ItemListener l : il) cb.addItemListener(l);
			};
		}
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			ActionListener[] al = b.getActionListeners();
			ItemListener[] il = b.getItemListeners();
			for (ActionListener l : al) b.removeActionListener(l);
			for (ItemListener l : il) b.removeItemListener(l);
			return () -> {
				for (ActionListener l : al) b.addActionListener(l);
				for (ItemListener l : il) b.addItemListener(l);
			};
		}
		if (c instanceof JList) {
			JList<?> list = (JList<?>) c;
			ListSelectionListener[] ll = list.getListSelectionListeners();
			for (ListSelectionListener l : ll) list.removeListSelectionListener(l);
			return () -> {
				for (ListSelectionListener l : ll) list.addListSelectionListener(l);
			};
		}
		return () -> {
		};
	}
}
