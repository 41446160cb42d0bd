/*
 * Creates a CameraTour of key frames, each holding a CameraRecord, and adds it as one undo step.
 * The three shared instances differ by mode. Menu mode adds one frame of the current 3D view to
 * data.cameras. Group mode does the same inside the single selected CameraList. Views mode adds
 * one frame per selected Camera to data.cameras.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;

/**
 * Model > New Camera Tour: a tour starting at the current 3D view. From the context menu: in the selected camera
 * group, or through the selected camera views.
 */
public class NewCameraTour extends ASelectionOp {
	/**
	 * The menu and group hooks share this label; the views hook has its own.
	 */
	private static final String LABEL = Intl.intl("New Camera &Tour...,-,Create a camera tour");
	public static final UIHook MENU_HOOK = new UIHook(new NewCameraTour(0), LABEL, UIHook.AWT);
	public static final UIHook CONTEXT_CAMERALIST_HOOK = new UIHook(new NewCameraTour(1), LABEL, UIHook.AWT);
	public static final UIHook CONTEXT_CAMERAS_HOOK = new UIHook(new NewCameraTour(2),
			Intl.intl("New Camera &Tour from Views...,-,Create a camera tour through the selected views"),
			UIHook.AWT);

	/** 0 menu, 1 in the selected group, 2 through the selected views */
	private final int d_mode;

	private NewCameraTour(int mode) {
		super();
		d_mode = mode;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		switch (d_mode) {
		case 1:
			// Exactly one object must be selected, and it must be a CameraList.
			return data.selection.getSelectionCount() == 1 && !data.selection.getSelected(CameraList.class).isEmpty();
		case 2:
			return !data.selection.getSelected(Camera.class).isEmpty();
		default:
			return true;
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Composite<?> parent = data.cameras;
		List<CameraTourKeyFrame> frames = new ArrayList<>();
		// Frames follow the order selected returns the views in; the parent stays data.cameras.
		if (d_mode == 2) {
			for (Camera c : selected(data, Camera.class)) {
				frames.add(frame(c.getCameraState()));
			}
		} else {
			if (d_mode == 1) {
				parent = selected(data, CameraList.class).get(0);
			}
			// captureView records the view as it is when the command starts, before the name
			// prompt opens.
			frames.add(frame(NewViewFromCamera.captureView(app, data)));
		}
		// The default name and the uniqueness check always use data.cameras, even for a tour
		// placed in a selected group.
		String name = NewObject.promptForName(app.getActiveFrame(), data,
				NewObject.uniqueName(data.cameras, Intl.intl("Tour"), null), data.cameras, CameraTour.class,
				Intl.intl("New Camera Tour"), null);
		// Cancelling drops the captured frames without any change to the model.
		if (name == null) {
			return;
		}
		CameraTour tour = new CameraTour(name);
		tour.addAll(frames);
		NewObject.addAndSelect(data, parent, tour, Intl.intl("New Camera Tour"));
	}

	private static CameraTourKeyFrame frame(thunderheadeng.scene3d.nativebuffered.CameraRecord rec) {
		CameraTourKeyFrame f = new CameraTourKeyFrame();
		// The camera record is stored in the new frame under CAMDATA.
		f.set(CameraTourKeyFrame.CAMDATA, rec);
		return f;
	}
}
