/*
 * Replaces the selection of groups with their direct members; only groups that have members enable
 * the action.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

/** Context menu Select Children: selects the members of the selected groups instead of the groups. */
public class SelectChildren extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectChildren(),
			Intl.intl("Select &Children,-,Select the members of the selected groups"));

	@Override
	protected boolean canRun(MerlinData data) {
		// Enabled when at least one selected group has a member, so empty groups alone do not
		// enable it.
		for (Composite<?> c : data.selection.getSelected(Composite.class)) {
			if (!c.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<Object> objs = new ArrayList<>();
		for (Composite<?> c : selected(data, Composite.class)) {
			// getMembers gives direct members only, so nested groups are selected as groups, not
			// opened.
			objs.addAll(c.getMembers());
		}
		select(data, objs);
	}
}
