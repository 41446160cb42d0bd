/*
 * Holds a status panel, a read-only log and a row of control buttons for a simulation that other
 * threads drive. Worker threads push progress through the setters into volatile fields; each
 * setter calls update, which posts a refresh to the event thread that rewrites the labels and
 * enables buttons by state. Button clicks go to every DlgListener through fire, and setState also
 * tells listeners of the new state. Log text from the engine's pipes is appended on the event
 * thread as well.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.actions.Pipe;

/** The modeless window that shows a running simulation: its progress, its log and the buttons that control it. */
public class RunSimDlg extends JDialog {
	/** what the dialog's buttons ask for */
	public interface DlgListener {
		void actionCancel(RunSimDlg dlg);
		void changeState(RunSimDlg dlg, int state);
		void actionOK(RunSimDlg dlg);
		void actionShowVis(RunSimDlg dlg);
		void actionPause(RunSimDlg dlg);
		void actionResults(RunSimDlg dlg);
		void actionResume(RunSimDlg dlg);
		void actionLog(RunSimDlg dlg);
		void actionStop(RunSimDlg dlg);
	}

	/**
	 * These values index the label array in update and decide which buttons are enabled.
	 */
	public static final int STARTING = 0, RUNNING = 1, PAUSED = 2, FINISHED = 3;

	/**
	 * A copy-on-write list lets listeners be added from any thread while fire iterates, without
	 * locking.
	 */
	private final List<DlgListener> d_listeners = new CopyOnWriteArrayList<>();
	private final JLabel d_time = new JLabel(), d_occs = new JLabel(), d_dtg = new JLabel(), d_stuck = new JLabel(), d_stateLbl = new JLabel();
	private final JTextArea d_log = new JTextArea(12, 60);
	private final JCheckBox d_results = new JCheckBox(Intl.intl("View results when finished"));
	private final JButton d_pause = new JButton(Intl.intl("Pause")), d_cancel = new JButton(Intl.intl("Cancel")),
			d_stop = new JButton(Intl.intl("Stop")), d_vis = new JButton(Intl.intl("Show Visualization")),
			d_show = new JButton(Intl.intl("Results")), d_saveLog = new JButton(Intl.intl("Save Log...")), d_ok = new JButton(Intl.intl("Close"));
	/**
	 * Volatile because the setters write these on the caller's thread while the Runnable posted by
	 * update reads them on the event thread.
	 */
	private volatile boolean d_canceled;
	private volatile int d_state = STARTING, d_occsRem, d_occsTotal;
	private volatile double d_simTime, d_dtgMax, d_dtgAvg, d_dtgMin;
	private volatile boolean d_stuckStatus;

	public RunSimDlg(JFrame owner) {
		super(owner, Intl.intl("Simulation"), ModalityType.MODELESS);
		JPanel status = new JPanel(new GridLayout(0, 1));
		status.setBorder(BorderFactory.createTitledBorder(Intl.intl("Status")));
		for (JLabel l : new JLabel[] { d_stateLbl, d_time, d_occs, d_dtg, d_stuck })
			status.add(l);
		d_log.setEditable(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton b : new JButton[] { d_pause, d_stop, d_cancel, d_vis, d_show, d_saveLog, d_ok })
			buttons.add(b);
		// One button toggles: in the paused state a click asks for resume, otherwise for pause,
		// and update changes its text to match.
		d_pause.addActionListener(e -> fire(d_state == PAUSED ? DlgListener::actionResume : DlgListener::actionPause));
		d_cancel.addActionListener(e -> {
			// The flag is set before the listeners run, so isCanceled already reports true inside
			// actionCancel.
			d_canceled = true;
			fire(DlgListener::actionCancel);
		});
		d_stop.addActionListener(e -> fire(DlgListener::actionStop));
		d_vis.addActionListener(e -> fire(DlgListener::actionShowVis));
		d_show.addActionListener(e -> fire(DlgListener::actionResults));
		d_saveLog.addActionListener(e -> fire(DlgListener::actionLog));
		d_ok.addActionListener(e -> {
			// Listeners hear actionOK before the window is hidden.
			fire(DlgListener::actionOK);
			setVisible(false);
		});
		JPanel south = new JPanel(new BorderLayout());
		south.add(d_results, BorderLayout.WEST);
		south.add(buttons, BorderLayout.EAST);
		getContentPane().add(status, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(d_log), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		// Closing the window only hides it, so the dialog and its log stay available.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Fills the labels and button states for STARTING before the dialog is first shown.
		update();
	}

	private void fire(java.util.function.BiConsumer<DlgListener, RunSimDlg> action) {
		for (DlgListener l : d_listeners)
			action.accept(l, this);
	}

	public void addListener(DlgListener l) { d_listeners.add(l); }

	public void beginWaitCursor() { setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); }
	public void endWaitCursor() { setCursor(Cursor.getDefaultCursor()); }

	/** shows the dialog, on the event thread (the run is prepared on a worker thread) */
	public void doModeless() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// From another thread it reruns itself on the event thread and waits; an
				// interruption or an exception while showing is rethrown unchecked.
				SwingUtilities.invokeAndWait(this::doModeless);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return;
		}
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public void setTitleFromPath(String path) {
		SwingUtilities.invokeLater(() -> setTitle(Intl.intl("Simulation") + " - " + new File(path).getName()));
	}

	public void printToLog(String s) {
		SwingUtilities.invokeLater(() -> {
			// A newline is added when the text lacks one, so each call fills its own line, and the
			// caret is moved to the end so the log scrolls down.
			d_log.append(s.endsWith("\n") ? s : s + "\n");
			d_log.setCaretPosition(d_log.getDocument().getLength());
		});
	}

	/** shows the lines of the engine's output and error pipes in the log */
	public void connectLog(Pipe out, Pipe err) {
		// Both pipes feed the same consumer, so output and error lines share one log in the order
		// they arrive.
		Consumer<String> c = this::printToLog;
		out.addListener(c);
		err.addListener(c);
	}

	public String getLogText() { return d_log.getText(); }

	public void writeLogText(PrintStream out) {
		out.print(d_log.getText());
		out.flush();
	}

	public void setSimTime(double t) { d_simTime = t; update(); }
	public void setOccsRem(int n) { d_occsRem = n; update(); }
	public void setOccsTotal(int n) { d_occsTotal = n; update(); }
	public void setDTGMax(double d) { d_dtgMax = d; update(); }
	public void setDTGAvg(double d) { d_dtgAvg = d; update(); }
	public void setDTGMin(double d) { d_dtgMin = d; update(); }
	public void setStuckStatus(boolean b) { d_stuckStatus = b; update(); }

	/** 0 starting, 1 running, 2 paused, 3 finished */
	public void setState(int state) {
		d_state = state;
		update();
		// Listeners are told on the calling thread, while the labels refresh later on the event
		// thread.
		fire((l, d) -> l.changeState(d, state));
	}

	public int getState() { return d_state; }
	public double getSimTime() { return d_simTime; }
	public int getOccsRem() { return d_occsRem; }
	public int getOccsTotal() { return d_occsTotal; }
	public boolean getResultsOnFinish() { return d_results.isSelected(); }
	public void setResultsOnFinish(boolean b) { d_results.setSelected(b); }
	public boolean isCanceled() { return d_canceled; }
	public void setCancelled(boolean b) { d_canceled = b; }

	private void update() {
		// Each refresh reads the fields when it runs, so after several quick setter calls it may
		// show only the latest values.
		SwingUtilities.invokeLater(() -> {
			String[] states = { Intl.intl("Starting"), Intl.intl("Running"), Intl.intl("Paused"), Intl.intl("Finished") };
			// The state is clamped to 0..3, so an out-of-range value such as 7 shows as Finished
			// instead of throwing.
			d_stateLbl.setText(Intl.intl("State: ") + states[Math.max(0, Math.min(3, d_state))]);
			d_time.setText(String.format(Intl.intl("Simulation time: %.1f s"), d_simTime));
			d_occs.setText(String.format(Intl.intl("Occupants remaining: %d of %d"), d_occsRem, d_occsTotal));
			d_dtg.setText(String.format(Intl.intl("Distance to goal (max/avg/min): %.1f / %.1f / %.1f m"), d_dtgMax, d_dtgAvg, d_dtgMin));
			d_stuck.setText(d_stuckStatus ? Intl.intl("Some occupants cannot reach a goal.") : " ");
			// Pause, Stop and Show Visualization work only while running or paused, Cancel until
			// finished, and Results only once finished.
			boolean live = d_state == RUNNING || d_state == PAUSED;
			d_pause.setText(d_state == PAUSED ? Intl.intl("Resume") : Intl.intl("Pause"));
			d_pause.setEnabled(live);
			d_stop.setEnabled(live);
			d_cancel.setEnabled(d_state != FINISHED);
			d_vis.setEnabled(live);
			d_show.setEnabled(d_state == FINISHED);
		});
	}
}
