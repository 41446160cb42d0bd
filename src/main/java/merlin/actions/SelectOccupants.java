/*
 * Selects the occupants held by every deeply selected occupiable component. They are collected
 * under the read lock into a list, which repeats an occupant if two components both list it. The
 * selection is set after the lock is released.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

/** Context menu Select Occupants: selects the occupants standing in the selected rooms, stairs and ramps. */
public class SelectOccupants extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectOccupants(),
			Intl.intl("Select &Occupants,-,Select the occupants in the selected components"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(IEgressOccupiable.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<EgressAgent> occs = new ArrayList<>();
		data.beginRead();
		try {
			for (IEgressOccupiable r : data.selection.getDeepSelected(IEgressOccupiable.class)) {
				occs.addAll(r.getOccupants());
			}
		} finally {
			data.endRead();
		}
		select(data, occs);
	}
}
