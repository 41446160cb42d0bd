package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;

/** Model > Manage Materials: the materials dialog over the model's material database. */
public class ManageMaterials extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(),
			Intl.intl("Manage &Materials...,-,Add, edit and remove materials"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		new MaterialDlg(app.getMainFrame(), data.materials, null, false).doModal();
	}
}
