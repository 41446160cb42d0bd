/*
 * Manages md.profiles through ObjectsDlg, creating profiles with OccProfile's no-argument
 * constructor, offering Add From Library, and editing each profile in a ProfilesPanel.
 */
package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.UnitSystem;

/** Model > Edit Profiles: the model's occupant profiles. */
public class ProfilesDlg extends ObjectsDlg<OccProfile> {
	public ProfilesDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Profiles"), OccProfile.class, Intl.intl("Profile"), OccProfile.PROP_NAME,
				md -> md.profiles, OccProfile::new, true);
	}

	@Override
	protected RecordEditor<OccProfile> newEditor(MerlinData md) {
		return new ProfilesPanel(md);
	}
}
