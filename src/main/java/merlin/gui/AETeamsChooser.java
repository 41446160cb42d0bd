/*
 * A set chooser of assisted evacuation teams. It is built with the model's team collection and the
 * localized texts "Assisting Teams" and "none".
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

/** Chooses assisted evacuation teams. */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam> {
	public AETeamsChooser(MerlinData md) {
		super(md, Intl.intl("Assisting Teams"), Intl.intl("none"), false, false, md.assistedEvacTeams,
				AssistedEvacTeam.class, null);
	}
}
