/*
 * Stacks the target-behavior section, a team chooser listing AssistedEvacTeam objects and the
 * Create button, with separators between them, all editing one assisted-evacuation builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Assist Occupants" behavior tool. */
public class NewAssistOccupantsPnl extends APropEditPanel<AssistedEvacActionBuilder> {
    public NewAssistOccupantsPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ChoicePnl<AssistedEvacActionBuilder>(Intl.intl("Team:"), merlin.data.AssistedEvacTeam.class));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
