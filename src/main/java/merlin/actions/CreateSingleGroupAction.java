/*
 * Builds one movement group from the occupants collected with deepSelected. run has
 * CreateGroupsAction.verifySingleBehavior check them and asks for a name, offering a unique
 * default within data.occGroups. It then hands off to create, which appends the group to occGroups
 * as one undo step under the write lock and makes it the only selection.
 */
package merlin.actions;

import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

/** Context menu New Movement Group: puts the selected occupants into one new movement group. */
public class CreateSingleGroupAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(),
			Intl.intl("New Movement &Group from Selected...,-,Make one movement group of the selected occupants"),
			UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<EgressAgent> occs = deepSelected(data, EgressAgent.class);
		// A false result from verifySingleBehavior ends the action before any prompt or change to
		// the model.
		if (!CreateGroupsAction.verifySingleBehavior(occs, app)) {
			return;
		}
		String name = NewObject.promptForName(app.getActiveFrame(), data,
				NewObject.uniqueName(data.occGroups, Intl.intl("Group"), null), data.occGroups, OccGroupObj.class,
				Intl.intl("New Movement Group"), null);
		// A null name means the prompt was cancelled, so no group is made.
		if (name != null) {
			create(data, name, occs);
		}
	}

	/** Adds a movement group of the agents, with undo. */
	public static OccGroupObj create(MerlinData data, String name, List<EgressAgent> agents) {
		// The group is built and coloured before the write lock is taken, so only the insertion
		// and the selection change happen under the lock.
		OccGroupObj grp = OccGroupObj.newGroup(name, agents, null, null);
		grp.setRandomColor();
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("New Movement Group"));
			// Inserting at data.occGroups.size() appends the group after every existing movement
			// group.
			AddObject.add(data, data.occGroups, data.occGroups.size(), grp);
			Undo.end(data);
			// The selection is set after Undo.end, so it is not part of the undo step.
			data.selection.set(Collections.singletonList(grp));
		} finally {
			// The finally block releases the write lock even if adding the group throws.
			data.endWrite();
		}
		return grp;
	}
}
