package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** File > Save As: saves the model to a file the user chooses. */
public class SaveAs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save the model to a new file"),
			UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Save.saveToFile(app, data, true);
	}
}
