/*
 * Edits the model's assisted evacuation teams through ObjectsDlg. ObjectsDlg is given the team
 * list accessor and a factory for teams with an empty name. newEditor supplies the per-team
 * editor: a checkbox for assisting all occupants and a choice of assist order.
 */
package merlin.gui;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

/** Model > Edit Assisted Evacuation Teams. */
public class AssistedEvacTeamsDlg extends ObjectsDlg<AssistedEvacTeam> {
	public AssistedEvacTeamsDlg(JFrame owner, UnitSystem units) {
		super(owner, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class, Intl.intl("Team"),
				AssistedEvacTeam.PROP_NAME, md -> md.assistedEvacTeams, () -> new AssistedEvacTeam(""), false);
	}

	@Override
	protected RecordEditor<AssistedEvacTeam> newEditor(MerlinData md) {
		RecordEditor<AssistedEvacTeam> ed = new RecordEditor<>(md, Intl.intl("Edit Team"));
		ed.addBoolean(Intl.intl("Assist all occupants needing assistance"), AssistedEvacTeam.PROP_ASSIST_ALL);
		// The choices are all constants of the default assist order's enum. getDeclaringClass
		// finds that enum even for a constant that has its own body.
		ed.addChoice(Intl.intl("Assist Order:"), AssistedEvacTeam.PROP_ASSIST_ORDER,
				AssistedEvacTeam.PROP_ASSIST_ORDER.defVal.getDeclaringClass().getEnumConstants());
		return ed;
	}
}
