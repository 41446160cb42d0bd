package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Context menu Orient View On: turns and zooms the 3D view to show the selected objects. */
public class OrientOnAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
			Intl.intl("Orient &View On,-,Fit the view to the selected objects"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		app.getModelView().getResetViewToSelOp().run(app.getModelView().getMainPanel());
	}
}
