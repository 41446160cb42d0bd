/*
 * Stacks the target-behavior section, the list of exit doors clicked in the view (none meaning any
 * exit) and the Create button, all editing one go-to builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Goto Exits" behavior tool. */
public class NewGotoExitsPnl extends APropEditPanel<GotoActionBuilder> {
    public NewGotoExitsPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TargetsPnl(Intl.intl("Click exit doors in the view (none: any exit).")));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
