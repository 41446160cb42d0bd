package merlin.mv.gui.behaviors;

import merlin.builders.AssistedEvacActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Detach from Assistants" behavior tool. */
public class NewDetachAssistantsPnl extends APropEditPanel<AssistedEvacActionBuilder> {
    public NewDetachAssistantsPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
