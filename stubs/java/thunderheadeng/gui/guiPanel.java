/* Stand-in for the maker's thunderheadeng.gui.guiPanel: a JPanel that validates the widgets inside it, tracks
 * whether any of them was modified, and tells observers of its comm channel when one is. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Observable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class guiPanel extends JPanel implements Validateable, Modifiable {
	/** Observable whose observers are told when something in the panel is modified. */
	public static class Comm extends Observable {
		public void fire(Object arg) {
			setChanged();
			notifyObservers(arg);
		}
	}

	protected Comm d_comm = new Comm();
	private boolean d_modified = false;

	/** A panel with a BorderLayout. */
	public guiPanel() {
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	public Observable getComm() {
		return d_comm;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (!modified)
			setTreeModified(this, false);
		else {
			d_comm.fire(this);
			fireModified(this);
		}
	}

	static void setTreeModified(Container c, boolean modified) {
		for (Component k : c.getComponents()) {
			if (k instanceof Modifiable)
				((Modifiable) k).setModified(modified);
			else if (k instanceof Container)
				setTreeModified((Container) k, modified);
		}
	}

	/** Marks each guiPanel above a widget modified and tells its observers; widgets call this on user edits. */
	public static void fireModified(Component src) {
		for (Container p = src.getParent(); p != null; p = p.getParent()) {
			if (p instanceof guiPanel) {
				((guiPanel) p).d_modified = true;
				((guiPanel) p).d_comm.fire(src);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component k : getComponents())
			k.setEnabled(enabled);
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		return validateTree(this, showErrors, focus);
	}

	/** Validates every enabled Validateable below c (a Validateable validates its own children). */
	public static boolean validateTree(Container c, boolean showErrors, boolean focus) {
		for (Component k : c.getComponents()) {
			if (!k.isEnabled())
				continue;
			if (k instanceof Validateable) {
				if (!((Validateable) k).validateData(showErrors, focus))
					return false;
			} else if (k instanceof Container && !validateTree((Container) k, showErrors, focus))
				return false;
		}
		return true;
	}

	/** Shows why a widget's entry is refused and puts the focus on it. */
	static void showError(JComponent comp, boolean showErrors, boolean focus, String msg) {
		if (focus)
			comp.requestFocusInWindow();
		if (showErrors)
			JOptionPane.showMessageDialog(comp, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}
}
