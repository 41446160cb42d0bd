/*
 * Builds a ChangeProfile scripting action from the distribution held by a NewChangeProfilePnl. The
 * panel is read only when create runs, and there is no state to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;

/**
 * Converts a NewChangeProfilePnl into an IBehaviorAction.
 *
 */
public class ChangeProfileActionBuilder
extends ABehaviorActionBuilder {

	private NewChangeProfilePnl d_changeProfilePnl;

	public ChangeProfileActionBuilder(MerlinData data, NewChangeProfilePnl pnl) {
		super(data);
		this.d_changeProfilePnl = pnl;
	}

	@Override
	protected IBehaviorAction create() {
		return new ChangeProfile(d_changeProfilePnl.getDistribution());
	}

	@Override
	protected void reset() {
	}

	@Override
	public boolean isValid() {
		// Returns true, so any distribution the panel holds is accepted.
		return true;
	}

}
