/*
 * Saves the current 3D view as a named camera view, from the menu into the model's camera list or
 * from the context menu into the one selected camera list. The name is asked first, then the view
 * is captured and appended with undo and selected through NewObject's helpers.
 */
package merlin.actions;


import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/** Model > New View: saves the current 3D view as a camera view (in the selected camera group from the context menu). */
public class NewViewFromCamera extends ASelectionOp {
	public static final UIHook MENU_HOOK = new UIHook(new NewViewFromCamera(false),
			Intl.intl("New &View from Camera...,-,Save the current 3D view"), UIHook.AWT);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewViewFromCamera(true),
			Intl.intl("New &View from Camera...,-,Save the current 3D view"), UIHook.AWT);

	private final boolean d_context;

	private NewViewFromCamera(boolean context) {
		super();
		d_context = context;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		// The menu form is always enabled; the context form needs exactly one selected object, and
		// it must be a CameraList.
		return !d_context || (data.selection.getSelectionCount() == 1
				&& !data.selection.getSelected(CameraList.class).isEmpty());
	}

	/** The state of the 3D view's perspective camera. */
	public static CameraRecord captureView(MerlinApp app, MerlinData data) {
		// The capture runs through data.ui, on the UI thread where the model view's cameras live.
		return data.ui(() -> app.getModelView().getPredefCamera(3).capture());
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// canRun has already made the single selection a CameraList when d_context is set.
		Composite<?> parent = d_context ? selected(data, CameraList.class).get(0) : data.cameras;
		// Names are checked against all of data.cameras even when parent is a nested list, so
		// views stay unique across the model.
		String name = NewObject.promptForName(app.getActiveFrame(), data,
				NewObject.uniqueName(data.cameras, Intl.intl("View"), null), data.cameras, Camera.class,
				Intl.intl("New View"), null);
		if (name == null) {
			return;
		}
		// The view is captured after the dialog, so it is the state at the moment the name is
		// confirmed.
		Camera cam = new Camera(name, captureView(app, data));
		NewObject.addAndSelect(data, parent, cam, Intl.intl("New View"));
	}
}
