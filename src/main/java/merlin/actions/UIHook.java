/*
 * Wraps an operation as a Swing action. The constructor turns the label into the name, mnemonic,
 * accelerator and tooltip and registers the hook with the op. A menu item or event then calls run,
 * which dispatches the op as the flags say. Failures are caught so that an unfinished undo step is
 * closed and the error goes to the default uncaught-exception handler.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * A Swing action that runs an {@link AMerlinOp}. The label is
 * "Name[,Accel[,ShortName],Description]": '&' marks the mnemonic, an accelerator of one
 * character means Ctrl+character, "-" means none.
 * Flags: {@link #AWT} runs the op on the event thread, {@link #NOW} runs it at once in the
 * calling thread; otherwise it is queued on the single worker thread.
 */
public class UIHook extends AbstractAction {
	public static final int AWT = 1;
	public static final int NOW = 2;

	/**
	 * One daemon thread: queued ops run one at a time in submission order and do not keep the
	 * application alive.
	 */
	private static final ExecutorService s_worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Merlin worker");
		t.setDaemon(true);
		return t;
	});

	private final AMerlinOp d_op;
	private final int d_flags;

	public UIHook(AMerlinOp op, String label) {
		this(op, label, null, 0);
	}

	public UIHook(AMerlinOp op, String label, int flags) {
		this(op, label, null, flags);
	}

	public UIHook(AMerlinOp op, String label, Icon icon) {
		this(op, label, icon, 0);
	}

	public UIHook(AMerlinOp op, String label, Icon icon, int flags) {
		d_op = op;
		d_flags = flags;
		// The label is split into at most four parts, so commas in the last part are kept.
		// Example: the label "&Undo,Z,Undo" gives mnemonic U, name "Undo", accelerator Ctrl+Z and
		// tooltip "Undo". With three or four parts the tooltip is always the last part.
		String[] parts = label.split(",", 4);
		String name = parts[0];
		int amp = name.indexOf('&');
		// An '&' as the last character is left in the name, and only the first '&' counts.
		if (amp >= 0 && amp + 1 < name.length()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(amp + 1)));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
			name = name.substring(0, amp) + name.substring(amp + 1);
		}
		putValue(NAME, name);
		if (parts.length > 1 && !parts[1].equals("-") && !parts[1].isEmpty()) {
			KeyStroke ks = parts[1].length() == 1
					? KeyStroke.getKeyStroke(Character.toUpperCase(parts[1].charAt(0)), InputEvent.CTRL_DOWN_MASK)
					: KeyStroke.getKeyStroke(parts[1]);
			putValue(ACCELERATOR_KEY, ks);
		}
		if (parts.length > 2)
			putValue(SHORT_DESCRIPTION, parts[parts.length - 1]);
		if (icon != null)
			putValue(SMALL_ICON, icon);
		op.d_hooks.add(this);
		setEnabled(op.isEnabled());
	}

	public AMerlinOp getOp() {
		return d_op;
	}

	public JMenuItem getMenuItem() {
		return new JMenuItem(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		run(getComponent(e));
	}

	public void run(Component parent) {
		run(parent, (String) getValue(NAME), d_op, d_flags);
	}

	public static Component getComponent(java.util.EventObject e) {
		return (e != null && e.getSource() instanceof Component) ? (Component) e.getSource() : null;
	}

	public static Icon loadIcon(String path) {
		URL url = UIHook.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	/** Runs op on the model of the running application, as the flags say. */
	public static void run(Component parent, String name, AMerlinOp op, int flags) {
		Runnable r = () -> {
			MerlinApp app = MerlinApp.getApp();
			MerlinData data = app == null ? null : app.getData();
			try {
				op.run(app, data);
			} catch (Throwable t) {
				// Closes any undo step the failed op left open, keeping the entries it recorded.
				if (data != null)
					Undo.endAll(data);
				Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
				if (h != null)
					h.uncaughtException(Thread.currentThread(), t);
				else
					t.printStackTrace();
			}
		};
		// NOW is tested first, so it wins when both flags are set.
		if ((flags & NOW) != 0)
			r.run();
		else if ((flags & AWT) != 0)
			SwingUtilities.invokeLater(r);
		else
			s_worker.execute(r);
	}
}
