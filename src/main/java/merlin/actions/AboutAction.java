/*
 * Help menu operation that opens the About dialog modally over the main window with the
 * PathfinderLM instance; run does not touch the model data.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.PathfinderLM;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

/** Help > About: shows the About box. */
public class AboutAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About Pathfinder...,-,About Pathfinder"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		new AboutDlg(app.getMainFrame(), PathfinderLM.getInstance()).doModal();
	}
}
