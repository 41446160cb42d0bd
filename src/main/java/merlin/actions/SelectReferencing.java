/*
 * Selects the objects that use any selected model object. The selection is copied into an identity
 * set so the membership test given to Dependencies.getObjReferences works by reference. Each
 * reported user is gathered once into another identity set under the read lock and selected after
 * the lock is released.
 */
package merlin.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Dependencies;

/** Context menu Select Referencing: selects the objects that refer to the selected ones (profiles, behaviors...). */
public class SelectReferencing extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(),
			Intl.intl("Select &Referencing Objects,-,Select the objects that use the selected objects"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(IMerlinObj.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
		data.beginRead();
		try {
			Set<IMerlinObj> sel = Collections.newSetFromMap(new IdentityHashMap<>());
			sel.addAll(data.selection.getSelected(IMerlinObj.class));
			Dependencies.getObjReferences(data, o -> sel.contains(o), (user, used) -> found.add(user));
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
