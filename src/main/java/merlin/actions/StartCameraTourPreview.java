/*
 * Plays a camera tour in the 3D view. startTour stops any running preview, reads the key frames'
 * views and times under the read lock, then starts a Swing timer that applies the view due at the
 * elapsed time. The one timer is held in s_timer; while it is set this action is disabled and the
 * stop action enabled, and changed refreshes both.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/** Context menu Preview Tour: moves the 3D view through the selected tour's key frames in time. */
public class StartCameraTourPreview extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new StartCameraTourPreview(),
			Intl.intl("&Preview Tour,-,Preview the selected camera tour in the 3D view"), UIHook.AWT);

	private static Timer s_timer;

	@Override
	protected boolean canRun(MerlinData data) {
		return s_timer == null && data.selection.getSelectionCount() == 1
				&& !data.selection.getSelected(CameraTour.class).isEmpty();
	}

	public static boolean isStarted(MerlinApp app) {
		return s_timer != null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<CameraTour> tours = selected(data, CameraTour.class);
		if (tours.size() == 1) {
			startTour(app, data, tours.get(0));
		}
	}

	/** Shows each key frame's view once the time to reach it has passed; repeats if the tour says so. */
	public static void startTour(MerlinApp app, MerlinData data, CameraTour tour) {
		StopCameraTourPreview.stopTour(app, data);
		List<CameraRecord> views = new ArrayList<>();
		List<Double> times = new ArrayList<>();
		boolean repeat;
		data.beginRead();
		try {
			// Each frame's time is the sum of all earlier reach and wait times plus its own reach
			// time, and a final entry holds the whole length. Example: frames (reach 2 s, wait 1
			// s) and (reach 3 s, wait 0) give times 2, 6 and 6, so the length is 6.
			double t = 0;
			for (CameraTourKeyFrame f : tour.flatten(CameraTourKeyFrame.class)) {
				t += f.get(CameraTourKeyFrame.TREACH).get(SI.SECOND);
				views.add(f.get(CameraTourKeyFrame.CAMDATA));
				times.add(t);
				t += f.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND);
			}
			times.add(t);
			repeat = Boolean.TRUE.equals(tour.get(CameraTour.REPEAT));
		} finally {
			data.endRead();
		}
		if (views.isEmpty()) {
			return;
		}
		final long start = System.currentTimeMillis();
		// The one-millisecond floor keeps the modulo below from dividing by zero when every time
		// is zero.
		final double length = Math.max(times.get(times.size() - 1), 1e-3);
		final int[] shown = { -1 };
		s_timer = new Timer(40, e -> {
			double t = (System.currentTimeMillis() - start) / 1000.0;
			boolean end = t >= length && !repeat;
			t = end ? length : t % length;
			// The first view shows from the start; view i+1 takes over once its time is reached,
			// so with the times above view 1 appears at 6 s.
			int i = 0;
			while (i + 1 < views.size() && times.get(i + 1) <= t) {
				++i;
			}
			if (i != shown[0]) {
				shown[0] = i;
				app.getModelView().applyCamera(views.get(i));
			}
			if (end) {
				StopCameraTourPreview.stopTour(app, data);
			}
		});
		s_timer.start();
		changed();
	}

	static void stop() {
		if (s_timer != null) {
			s_timer.stop();
			s_timer = null;
			changed();
		}
	}

	private static void changed() {
		((ASelectionOp) UI_HOOK.getOp()).update(null);
		((ASelectionOp) StopCameraTourPreview.UI_HOOK.getOp()).update(null);
	}
}
