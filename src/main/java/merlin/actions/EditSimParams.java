package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;
import thunderheadeng.gui.guiDialog;

/** Simulation > Simulation Parameters: edits the model's SimParams; OK stores them as one undo step. */
public class EditSimParams extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(),
			Intl.intl("Simulation &Parameters...,-,Edit the simulation parameters"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		EditSimParamsDlg dlg = new EditSimParamsDlg(app.getMainFrame());
		// The values are loaded under the read lock, which is freed before the dialog opens so the
		// model is not held while it is open.
		data.beginRead();
		try {
			dlg.load(data.simParams);
		} finally {
			data.endRead();
		}
		if (dlg.doModal() != guiDialog.OK)
			return;
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Edit Simulation Parameters"));
			// This entry is inserted before store, so it holds a copy of the values from before
			// the edit.
			Undo.insertEntry(data, restoreOp(data.simParams, copy(data.simParams)));
			dlg.store(data.simParams);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	private static SimParams copy(SimParams sp) {
		SimParams c = new SimParams();
		c.restoreFrom(sp);
		return c;
	}

	/** Undo entry putting back the saved values (the reverse entry puts back the current ones). */
	private static Undo.RestoreOp restoreOp(SimParams sp, SimParams saved) {
		// Each apply saves the present values, puts back the saved ones and returns the entry that
		// reverses it, so undo and redo alternate.
		return d -> {
			SimParams now = copy(sp);
			sp.restoreFrom(saved);
			return restoreOp(sp, now);
		};
	}
}
