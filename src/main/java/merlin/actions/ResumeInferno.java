/*
 * Continues a stopped simulation of the saved model from the snapshot file stored next to the
 * model file. It prepares the engine with a progress dialog, loads the snapshot into it and runs
 * it on a new thread.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import javax.swing.JOptionPane;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;

/** Resume Simulation: continues a run that was stopped, from the snapshot it left. */
public class ResumeInferno extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Resu&me Simulation...") + ",-," + Intl.intl("Resume Simulation"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// An unsaved model has no file name and therefore no snapshot.
		File snapshot = data.filename == null ? null
				: inferno.io.FileUtil.getSnapshotFn(new File(data.filename).getParentFile(), InfernoUtil.rootFn(data.filename));
		if (snapshot == null || !snapshot.exists()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is no stopped simulation to resume."));
			return;
		}
		final RunSimDlg dlg = new RunSimDlg(app.getActiveFrame());
		final RunInferno.InfernoData id;
		try {
			id = RunInferno.prepareEngine(app, data, dlg::doModeless, false);
			// A null result means preparation ended without an engine, so there is nothing to
			// resume.
			if (id == null)
				return;
			id.engine.loadSnapshot(snapshot);
		} catch (CancelledException e) {
			// The dialog is hidden on cancel or on a read failure so it does not stay open with no
			// run behind it.
			dlg.setVisible(false);
			return;
		} catch (IOException e) {
			dlg.setVisible(false);
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("Could not read file: %s"), snapshot));
			return;
		}
		dlg.setTitleFromPath(id.filename);
		// The run gets its own thread so it does not block the thread that called run.
		new Thread(() -> RunInferno.run(dlg, id.filename, id.dir, id.engine)).start();
	}
}
