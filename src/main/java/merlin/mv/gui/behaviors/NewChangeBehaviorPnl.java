/*
 * Builds the editor panel for a change-behavior action from three sections separated by
 * separators. The middle section creates the distribution editor for target behaviors and stores
 * it in the outer panel's field. Each props update adds the NO_CHANGE behavior as an extra choice
 * and refreshes the editor. getDistribution returns the editor's current value.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeBehaviorPnl extends APropEditPanel<ChangeBehaviorActionBuilder> {
	private DistributionEditor<Behavior> d_behaviorDistEd;

	public NewChangeBehaviorPnl( final MerlinData data ) {
		// add our new widgets
		addSection( new BehaviorPnl<>() );
		addSeparator();
		// The inner panel's constructor is what assigns d_behaviorDistEd, so updateFromProps and
		// getDistribution rely on this section having been built.
		addSection( new BehaviorDistributionPnl( data ) );
		addSeparator();
		addSection( new ActionCreatePnl<>() );
	}

	@Override
	protected void updateFromProps( ChangeBehaviorActionBuilder changeBehavior ) {
		// The NO_CHANGE entry is registered as the single extra object before updateAvailable, so
		// the refreshed choices include it.
		d_behaviorDistEd.setExtraObjs( data -> Collections.singleton( data.behaviors.NO_CHANGE ) );
		d_behaviorDistEd.updateAvailable();
	}

	public IUrn<Behavior> getDistribution() {
		return d_behaviorDistEd.getValue();
	}

	public class BehaviorDistributionPnl extends APropEditPanel<ChangeBehaviorActionBuilder> {
		public BehaviorDistributionPnl( final MerlinData data ) {
			// connect widgets to builder
			d_behaviorDistEd = new DistributionEditor<Behavior>( data, Intl.intl( "Behaviors" ), data.behaviors, Behavior.class, null );

			new GridBagHelper( this )
			// @formatter:off
					.addRow( Intl.intl( "Target Behaviors:" ), d_behaviorDistEd                )
			// @formatter:on
					;
		}
	}
}
