package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** File > New: asks to save a modified model, then starts an empty model. */
public class New extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,N,New model"),
			UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif"), UIHook.AWT);

	@Override
	public void run(MerlinApp app, MerlinData data) {
		if (app != null && !app.promptSaveIfModified()) {
			return;
		}
		reset(data);
	}

	/** Replaces the model's content by that of a new, empty model. */
	public static void reset(MerlinData data) {
		data.beginWrite();
		try {
			data.loadFrom(new MerlinData(true));
			data.filename = null;
			data.modified = false;
			Undo.insertEntry_breakChain(data);
			data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
			data.getEvents().changed(data, MerlinData.MODEL_RESET);
		} finally {
			data.endWrite();
		}
	}
}
