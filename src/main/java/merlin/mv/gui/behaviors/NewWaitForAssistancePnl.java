/*
 * Stacks the target-behavior section, a chooser of AssistedEvacTeam objects labelled Teams and the
 * Create button, with separators between them, all editing one assisted-evacuation builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Wait For Assistance" behavior tool. */
public class NewWaitForAssistancePnl extends APropEditPanel<AssistedEvacActionBuilder> {
    public NewWaitForAssistancePnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ChoicePnl<AssistedEvacActionBuilder>(Intl.intl("Teams:"), merlin.data.AssistedEvacTeam.class));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
