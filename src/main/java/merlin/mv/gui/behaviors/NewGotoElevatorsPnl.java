/*
 * Stacks the target-behavior section, a chooser listing Elevator objects and the Create button,
 * with separators between them, all editing one go-to action builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Goto Elevators" behavior tool. */
public class NewGotoElevatorsPnl extends APropEditPanel<GotoActionBuilder> {
    public NewGotoElevatorsPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ChoicePnl<GotoActionBuilder>(Intl.intl("Elevators:"), merlin.data.egress.elevators.Elevator.class));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
