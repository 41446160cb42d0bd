/*
 * Builds a ChangeBehavior scripting action from the distribution held by a NewChangeBehaviorPnl.
 * The panel is read only when create runs, and there is no state to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;

/**
 * Converts a NewChangeBehaviorPnl into an IBehaviorAction.
 *
 */
public class ChangeBehaviorActionBuilder
extends ABehaviorActionBuilder {

	private NewChangeBehaviorPnl d_changeBehaviorPnl;

	public ChangeBehaviorActionBuilder(MerlinData data, NewChangeBehaviorPnl pnl) {
		super(data);
		this.d_changeBehaviorPnl = pnl;
	}

	@Override
	protected IBehaviorAction create() {
		return new ChangeBehavior(d_changeBehaviorPnl.getDistribution());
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
