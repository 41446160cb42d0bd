/*
 * Stacks the target-behavior section, the wait-until time editor and the Create button, with
 * separators between them, all editing one wait-until builder.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.WaitUntilActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Wait Until" behavior tool. */
public class NewWaitUntilPnl extends APropEditPanel<WaitUntilActionBuilder> {
    public NewWaitUntilPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new WaitUntilPnl());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
