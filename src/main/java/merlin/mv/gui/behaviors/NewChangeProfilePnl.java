/*
 * Builds the editor panel for a change-profile action from three sections separated by separators.
 * The middle section creates the distribution editor for target occupant profiles and stores it in
 * the outer panel's field. Each props update adds the NO_CHANGE profile as an extra choice and
 * refreshes the editor. getDistribution returns the editor's current value.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeProfilePnl extends APropEditPanel<ChangeProfileActionBuilder> {
	private DistributionEditor<OccProfile> d_profileDistEd;

	public NewChangeProfilePnl( final MerlinData data ) {
		// add our new widgets
		addSection( new BehaviorPnl<>() );
		addSeparator();
		// The inner panel's constructor is what assigns d_profileDistEd, so updateFromProps and
		// getDistribution rely on this section having been built.
		addSection( new ProfileDistributionPnl( data ) );
		addSeparator();
		addSection( new ActionCreatePnl<>() );
	}

	@Override
	protected void updateFromProps( ChangeProfileActionBuilder changeProfile ) {
		// The NO_CHANGE entry is registered as the single extra object before updateAvailable, so
		// the refreshed choices include it.
		d_profileDistEd.setExtraObjs( data -> Collections.singleton( data.profiles.NO_CHANGE ) );
		d_profileDistEd.updateAvailable();
	}

	public IUrn<OccProfile> getDistribution() {
		return d_profileDistEd.getValue();
	}

	public class ProfileDistributionPnl extends APropEditPanel<ChangeProfileActionBuilder> {
		public ProfileDistributionPnl( final MerlinData data ) {
			// connect widgets to builder
			d_profileDistEd = new DistributionEditor<OccProfile>( data, Intl.intl( "Profiles" ), data.profiles, OccProfile.class, null );

			new GridBagHelper( this )
			// @formatter:off
					.addRow( Intl.intl( "Target Profiles:" ), d_profileDistEd                )
			// @formatter:on
					;
		}
	}
}
