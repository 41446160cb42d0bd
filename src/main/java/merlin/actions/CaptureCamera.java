/*
 * Enabled when exactly one object is selected and ShowView.state finds a view for it. run captures
 * the current 3D view through NewViewFromCamera.captureView and writes it into the selected Camera
 * or CameraTourKeyFrame under a write lock, as one undo step.
 */
package merlin.actions;

import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTourKeyFrame;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/** Context menu Update View: stores the current 3D view into the selected camera view or tour key frame. */
public class CaptureCamera extends ASelectionOp {
	public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(),
			Intl.intl("&Update from Current View,-,Store the current 3D view in the selected view"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return data.selection.getSelectionCount() == 1 && ShowView.state(data) != null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<ICompElement> sel = selected(data, ICompElement.class);
		// The selection can change after canRun ran, so anything other than a single model element
		// aborts.
		if (sel.size() != 1) {
			return;
		}
		// The view is captured before the write lock is taken.
		CameraRecord rec = NewViewFromCamera.captureView(app, data);
		ICompElement o = sel.get(0);
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Update View"));
			if (o instanceof Camera) {
				// A Camera is recorded whole for undo, a key frame only its CAMDATA property; any
				// other type records nothing and changes nothing.
				Undo.insertUndoEntry_restore(data, (Camera) o);
				((Camera) o).setCameraState(rec);
			} else if (o instanceof CameraTourKeyFrame) {
				Undo.insertUndoEntry_propRestore(data, Collections.singletonList(o), CameraTourKeyFrame.CAMDATA);
				((CameraTourKeyFrame) o).set(CameraTourKeyFrame.CAMDATA, rec);
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
