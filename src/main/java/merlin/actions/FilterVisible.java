/*
 * Hides every model element unrelated to the selection and shows the rest, wrapped in one outer
 * undo step. Elements are sorted into show and hide lists under the read lock. Both lists are then
 * passed to Hide.setVisible, which opens its own nested step each time.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Edit > Show Only Selected: hides every object that is not selected, inside or around the selection. */
public class FilterVisible extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new FilterVisible(),
			Intl.intl("Show &Only Selected,-,Hide all objects except the selected ones"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(ICompElement.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<ICompElement> show = new ArrayList<>(), hide = new ArrayList<>();
		data.beginRead();
		try {
			// The selection is copied so the loop works on a fixed list.
			List<ICompElement> sel = new ArrayList<>(data.selection.getSelected(ICompElement.class));
			for (ICompElement o : Hide.all(data)) {
				boolean keep = false;
				for (ICompElement s : sel) {
					// Both isDescendent argument orders are tried, so a selected element keeps its
					// ancestors and its descendants visible.
					if (s == o || data.hierarchy.isDescendent(s, o) || data.hierarchy.isDescendent(o, s)) {
						keep = true;
						break;
					}
				}
				(keep ? show : hide).add(o);
			}
		} finally {
			data.endRead();
		}
		Undo.begin(Intl.intl("Show Only Selected"));
		Hide.setVisible(data, hide, false, "");
		Hide.setVisible(data, show, true, "");
		Undo.end(data);
	}
}
