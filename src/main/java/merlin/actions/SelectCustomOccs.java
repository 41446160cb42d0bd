/*
 * Narrows the selection to the deeply selected occupants whose profile has at least one locally
 * set value, as counted by getNumLocal. canRun only checks that some occupant is selected, so
 * running may select nothing when no occupant overrides its profile.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

/** Context menu Select Customized Occupants: the occupants with their own values for profile properties. */
public class SelectCustomOccs extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectCustomOccs(),
			Intl.intl("Select C&ustomized Occupants,-,Select the occupants that override profile properties"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<EgressAgent> occs = new ArrayList<>();
		for (EgressAgent a : deepSelected(data, EgressAgent.class)) {
			if (a.getProfile().getNumLocal() > 0) {
				occs.add(a);
			}
		}
		select(data, occs);
	}
}
