/*
 * Selects every component that some deeply selected egress component reports as a conflict. find
 * gathers them into an identity set, so a component named by several selected ones is kept once.
 * canRun and run both use find; run calls it under the read lock and changes the selection only
 * after the lock is released.
 */
package merlin.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;
import thunderheadeng.util.Pair;

/** Context menu Select Conflicting: selects the components that overlap the selected ones. */
public class SelectConflictingComps extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(),
			Intl.intl("Select &Conflicting Components,-,Select the components that conflict with the selected ones"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !find(data).isEmpty();
	}

	private static Set<IEgressComp> find(MerlinData data) {
		// Identity set: components are compared by reference, not by equals.
		Set<IEgressComp> found = Collections.newSetFromMap(new IdentityHashMap<>());
		for (IEgressComp c : data.selection.getDeepSelected(IEgressComp.class)) {
			for (Pair<IEgressComp, IEgressComp.ConflictType> p : c.getConflicts()) {
				found.add(p.v1);
			}
		}
		return found;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<IEgressComp> found;
		data.beginRead();
		try {
			found = find(data);
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
