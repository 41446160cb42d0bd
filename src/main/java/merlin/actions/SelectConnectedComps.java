/*
 * Selects the objects that the deeply selected egress objects list as their connections. The
 * connections are gathered under the read lock into an identity set, so an object shared by
 * several selected ones appears once. The selection is changed only after the lock is released,
 * and canRun just needs one deeply selected egress object.
 */
package merlin.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;

/** Context menu Select Connected: selects the components directly connected to the selected ones. */
public class SelectConnectedComps extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(),
			Intl.intl("Select Co&nnected Components,-,Select the components connected to the selected ones"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(IEgressObj.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<IEgressObj> found = Collections.newSetFromMap(new IdentityHashMap<>());
		data.beginRead();
		try {
			for (IEgressObj o : data.selection.getDeepSelected(IEgressObj.class)) {
				found.addAll(o.getConnections());
			}
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
