/*
 * Stacks the target-behavior section, the wait time spinner and the Create button for a wait
 * action, with separators between them.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.WaitActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Wait" behavior tool. */
public class NewWaitActionPnl extends APropEditPanel<WaitActionBuilder> {
    public NewWaitActionPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new WaitTimePnl());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
