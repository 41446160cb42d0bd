/*
 * Opens the modal ActivationDlg for the PathfinderLM instance over the main frame; the model is
 * not read or changed.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.PathfinderLM;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/** Help > License: shows the licence manager's state. */
public class License extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&License...,-,Show the license"),
			UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		new ActivationDlg(app.getMainFrame(), PathfinderLM.getInstance()).doModal();
	}
}
