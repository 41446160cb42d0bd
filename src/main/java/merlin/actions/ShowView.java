package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTourKeyFrame;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/** Context menu Show View: shows the 3D view a camera view (or a tour's key frame) holds. */
public class ShowView extends ASelectionOp {
	public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(),
			Intl.intl("&Show View,-,Show the selected view in the 3D view"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return data.selection.getSelectionCount() == 1 && state(data) != null;
	}

	/** The camera state of the one selected view or key frame, or null. */
	static CameraRecord state(MerlinData data) {
		for (ICompElement o : data.selection.getSelected(ICompElement.class)) {
			if (o instanceof Camera) {
				return ((Camera) o).getCameraState();
			}
			if (o instanceof CameraTourKeyFrame) {
				return ((CameraTourKeyFrame) o).get(CameraTourKeyFrame.CAMDATA);
			}
		}
		return null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		CameraRecord rec;
		data.beginRead();
		try {
			rec = state(data);
		} finally {
			data.endRead();
		}
		if (rec != null) {
			app.getModelView().applyCamera(rec);
		}
	}
}
