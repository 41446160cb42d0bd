/*
 * Gives each deep-selected occupant new random seeds for its distributed properties, as one undo
 * step under the write lock.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

/** Context menu New Random Seeds: draws new random seeds for the selected occupants' distributed properties. */
public class NewAgentSeeds extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds(),
			Intl.intl("New &Random Seeds,-,Choose new random values for the selected occupants"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<EgressAgent> agents = deepSelected(data, EgressAgent.class);
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("New Random Seeds"));
			// A full restore entry is recorded before newSeeds, so undo returns the previous seeds
			// and the values drawn from them.
			Undo.insertUndoEntry_restore(data, agents);
			for (EgressAgent a : agents) {
				a.newSeeds();
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
