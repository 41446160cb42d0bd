/* Stand-in for the maker's thunderheadeng.gui.guiProgressMonitor: a small window showing the message and
 * percentage of a TaskProgress until the task ends; Cancel (if allowed) cancels the task. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import thunderheadeng.util.TaskProgress;

public class guiProgressMonitor {
	private final JDialog d_dlg;
	private final TaskProgress d_progress;
	private final JLabel d_msg = new JLabel(" ");
	private final JProgressBar d_bar = new JProgressBar(0, 100);
	private final Timer d_timer;

	public guiProgressMonitor(Window owner, String title, boolean cancellable, TaskProgress progress) {
		d_progress = progress;
		d_dlg = new JDialog(owner, title);
		JPanel p = new JPanel(new BorderLayout(6, 6));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.add(d_msg, BorderLayout.NORTH);
		p.add(d_bar, BorderLayout.CENTER);
		if (cancellable) {
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> progress.cancel());
			p.add(cancel, BorderLayout.SOUTH);
		}
		d_dlg.setContentPane(p);
		d_dlg.setSize(320, 130);
		d_dlg.setLocationRelativeTo(owner);
		d_timer = new Timer(100, e -> poll());
	}

	private void poll() {
		if (!d_progress.isRunning()) {
			d_timer.stop();
			d_dlg.dispose();
			return;
		}
		d_msg.setText(d_progress.getMessage() == null || d_progress.getMessage().isEmpty() ? " " : d_progress.getMessage());
		int pct = d_progress.getProgress();
		d_bar.setIndeterminate(pct < 0);
		if (pct >= 0)
			d_bar.setValue(pct);
	}

	/** Shows the window (after a short delay, so that quick tasks show nothing) and follows the task. */
	public void begin() {
		d_timer.start();
		Timer show = new Timer(500, e -> {
			if (d_progress.isRunning())
				d_dlg.setVisible(true);
		});
		show.setRepeats(false);
		show.start();
	}
}
