/* Stand-in for the maker's thunderheadeng.gui.guiDialog: a dialog with a dialog pane and a row of standard
 * buttons chosen by a mask (1 OK, 2 Apply, 4 Help, 8 Cancel, 16 Close, 32 Reset). OK and Apply validate the
 * widgets in the pane first; the pressed button is reported to the DlgListeners and kept as the status. OK,
 * Cancel and closing the window dispose the dialog (it can be shown again); after OK the dialog tells whether its
 * widgets were edited (isModified). */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class guiDialog extends JDialog implements Validateable, Modifiable {
	public static final int OK = 1, APPLY = 2, HELP = 4, CANCEL = 8, CLOSE = 16, RESET = 32;
	private static final int[] ORDER = { OK, CANCEL, APPLY, CLOSE, RESET, HELP };
	private static final String[] LABELS = { "OK", "Cancel", "Apply", "Close", "Reset", "Help" };

	protected int d_status = CANCEL;
	protected WindowListener d_cancelListener;
	private final guiPanel d_dialogPane;
	private final JPanel d_buttonPanel;
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private boolean d_modified = false;
	private boolean d_packed = false;

	public guiDialog(Window owner, String title, int buttonMask) {
		super(owner, title, ModalityType.MODELESS);
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < ORDER.length; i++) {
			if ((buttonMask & ORDER[i]) == 0)
				continue;
			final int id = ORDER[i];
			JButton b = new JButton(LABELS[i]);
			b.addActionListener(e -> buttonPressed(id));
			d_buttons.put(id, b);
			d_buttonPanel.add(b);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);
		if (d_buttons.containsKey(OK))
			getRootPane().setDefaultButton(d_buttons.get(OK));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d_cancelListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				d_status = CANCEL;
				fireButtonPressed(CANCEL);
			}
		};
		addWindowListener(d_cancelListener);
		getRootPane().registerKeyboardAction(e -> buttonPressed(CANCEL), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	public void setDialogComponent(Component comp) {
		d_dialogPane.removeAll();
		d_dialogPane.add(comp, BorderLayout.CENTER);
	}

	public Component getButtonPanel() {
		return d_buttonPanel;
	}

	public JButton getButton(int id) {
		return d_buttons.get(id);
	}

	/** Replaces the contents of the button row. */
	public void setButtons(JComponent[] comps) {
		d_buttonPanel.removeAll();
		for (JComponent c : comps)
			d_buttonPanel.add(c);
		d_buttonPanel.revalidate();
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	public void removeDlgListener(DlgListener l) {
		d_listeners.remove(l);
	}

	/** What a press of a standard button does. */
	protected void buttonPressed(int id) {
		switch (id) {
		case OK:
			if (!validateData(true, true))
				return;
			d_status = OK;
			fireButtonPressed(OK);
			dispose();
			break;
		case APPLY:
			if (!validateData(true, true))
				return;
			fireButtonPressed(APPLY);
			setModified(false);
			break;
		case CANCEL:
			d_status = CANCEL;
			fireButtonPressed(CANCEL);
			dispose();
			break;
		case CLOSE:
			d_status = CLOSE;
			fireButtonPressed(CLOSE);
			if (d_listeners.isEmpty())
				dispose();
			break;
		default:
			d_status = id;
			fireButtonPressed(id);
		}
	}

	/** Tells the DlgListeners that a button was pressed. */
	public void fireButtonPressed(int id) {
		for (DlgListener l : new ArrayList<>(d_listeners)) {
			switch (id) {
			case OK: l.okPressed(); break;
			case APPLY: l.applyPressed(); break;
			case HELP: l.helpPressed(); break;
			case CANCEL: l.cancelPressed(); break;
			case CLOSE: l.closePressed(); break;
			case RESET: l.resetPressed(); break;
			default:
			}
		}
	}

	public int getStatus() {
		return d_status;
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		return d_dialogPane.validateData(showErrors, focus);
	}

	@Override
	public boolean isModified() {
		return d_modified || d_dialogPane.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		d_dialogPane.setModified(modified);
	}

	private void prepare() {
		if (!d_packed) {
			pack();
			setLocationRelativeTo(getOwner());
			d_packed = true;
		}
	}

	/** Shows the dialog and waits until it is closed; returns the button that closed it (1 = OK). */
	public int doModal() {
		d_status = CANCEL;
		prepare();
		setModalityType(ModalityType.APPLICATION_MODAL);
		setVisible(true);
		return d_status;
	}

	/** Shows the dialog without waiting. */
	public void doModeless() {
		d_status = CANCEL;
		prepare();
		setModalityType(ModalityType.MODELESS);
		setVisible(true);
	}

	public void beginWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	public static void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}
}
