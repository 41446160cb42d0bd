/*
 * Sorts the members of the selected groups through SortAlphaAction.sort using a numeric key.
 * canRun needs a group of at least two members that is a floor group or lies under the floors.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

/**
 * Context menu Sort by Floor: orders the members of the selected groups by the floor they lie on
 * (floors themselves by their elevation).
 */
public class SortByFloor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(),
			Intl.intl("Sort by &Floor,-,Sort the members of the selected groups by floor"));

	@Override
	protected boolean canRun(MerlinData data) {
		for (Composite<?> c : data.selection.getSelected(Composite.class)) {
			if (c.size() > 1 && (c instanceof FloorComposite || data.hierarchy.isDescendent(data.floors, c))) {
				return true;
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void run(MerlinApp app, MerlinData data) {
		List<Composite> comps = selected(data, Composite.class);
		List<Floor> floors = data.floors.getMembers();
		// Key: a floor sorts by its working height. Any other object sorts by the index of the
		// first floor it lies under, so objects on floor 0 and floor 2 get 0.0 and 2.0. An object
		// under no floor gets Double.MAX_VALUE and goes last.
		SortAlphaAction.sort(data, comps, Intl.intl("Sort by Floor"), SortAlphaAction.by((ICompElement o) -> {
			if (o instanceof Floor) {
				return ((Floor) o).getWorkingZ().getValueNoUnit();
			}
			for (int i = 0; i < floors.size(); ++i) {
				if (data.hierarchy.isDescendent(floors.get(i), o)) {
					return (double) i;
				}
			}
			return Double.MAX_VALUE;
		}));
	}
}
