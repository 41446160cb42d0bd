/*
 * Ends a running tour preview. canRun follows StartCameraTourPreview.isStarted, and stopTour
 * ignores its arguments and lets StartCameraTourPreview.stop drop the timer and refresh both
 * actions.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Model > Stop Tour Preview: ends the preview of a camera tour. */
public class StopCameraTourPreview extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new StopCameraTourPreview(),
			Intl.intl("S&top Tour Preview,-,Stop previewing the camera tour"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return StartCameraTourPreview.isStarted(MerlinApp.getApp());
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		stopTour(app, data);
	}

	public static void stopTour(MerlinApp app, MerlinData data) {
		StartCameraTourPreview.stop();
	}
}
