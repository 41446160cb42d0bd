/*
 * Makes the single selected floor the active one. canRun demands that exactly one object is
 * selected, that it is a floor and that it is not already active. setActive changes the active
 * floor under the write lock and is public for other callers, while run repeats the one-floor
 * check.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** Context menu Set Active Floor: makes the selected floor the one new components go onto. */
public class SetActiveFloor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(),
			Intl.intl("Set &Active Floor,-,Make the selected floor the active floor"));

	@Override
	protected boolean canRun(MerlinData data) {
		List<Floor> f = new java.util.ArrayList<>(data.selection.getSelected(Floor.class));
		return data.selection.getSelectionCount() == 1 && f.size() == 1 && f.get(0) != data.floors.getActive();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<Floor> f = selected(data, Floor.class);
		if (f.size() == 1) {
			setActive(data, f.get(0));
		}
	}

	public static void setActive(MerlinData data, Floor f) {
		data.beginWrite();
		try {
			data.floors.setActive(f);
		} finally {
			data.endWrite();
		}
	}
}
