/*
 * Sorts the members of the selected groups by name without regard to case, turning a null name
 * into the text "null" before comparing. sort does the reordering for any comparator and is reused
 * by the floor sort, which builds its numeric key with by. canRun needs one selected group with
 * more than one member.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Context menu Sort Alphabetically: orders the members of the selected groups by name. */
public class SortAlphaAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(),
			Intl.intl("Sort &Alphabetically,-,Sort the members of the selected groups by name"));

	@Override
	protected boolean canRun(MerlinData data) {
		for (Composite<?> c : data.selection.getSelected(Composite.class)) {
			if (c.size() > 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		sort(data, selected(data, Composite.class), Intl.intl("Sort Alphabetically"),
				Comparator.comparing((ICompElement o) -> String.valueOf(o.getName()), String.CASE_INSENSITIVE_ORDER));
	}

	/** Reorders the members of each composite by cmp, with undo. */
	@SuppressWarnings("rawtypes")
	public static void sort(MerlinData data, List<Composite> comps, String undoName, Comparator<ICompElement> cmp) {
		data.beginWrite();
		try {
			Undo.begin(undoName);
			for (Composite<?> c : comps) {
				List<ICompElement> members = new ArrayList<>();
				for (Object o : c.getMembers()) {
					members.add((ICompElement) o);
				}
				List<ICompElement> sorted = new ArrayList<>(members);
				sorted.sort(cmp);
				// A group already in order is skipped, so it adds no undo entry and is not
				// rewritten; if no group changes, end records no step because nothing was
				// inserted.
				if (sorted.equals(members)) {
					continue;
				}
				// The state is recorded before the members are removed, so undo brings back the
				// old order.
				Undo.insertUndoEntry_restore(data, c);
				c.pauseUpdates();
				c.removeAll(members);
				c.insert(sorted, 0);
				c.resumeUpdates();
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	static Comparator<ICompElement> by(Function<ICompElement, Double> key) {
		return Comparator.comparing(key);
	}
}
