package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;
import thunderheadeng.gui.guiDialog;

/** Help > Check for Updates: asks the update server and shows the answer; OK keeps the "check on start" choice. */
public class CheckForUpdatesAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(),
			Intl.intl("Check for &Updates...,-,Check for a newer version of Pathfinder"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The dialog opens showing the stored check-on-start choice.
		CheckForUpdatesDlg dlg = new CheckForUpdatesDlg(app.getMainFrame(),
				app.getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
		// Only OK stores the choice; closing the dialog any other way leaves the preference
		// unchanged.
		if (dlg.doModal() == guiDialog.OK)
			app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, dlg.isCheckOnStart());
	}
}
