/*
 * Stacks the target-behavior section, the list of rooms clicked in the view and the Create button,
 * with separators between them, all editing one go-to builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Goto Rooms" behavior tool. */
public class NewGotoRoomsPnl extends APropEditPanel<GotoActionBuilder> {
    public NewGotoRoomsPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TargetsPnl(Intl.intl("Click the rooms in the view.")));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
