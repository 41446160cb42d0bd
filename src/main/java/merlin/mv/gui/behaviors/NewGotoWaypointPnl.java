/*
 * Stacks the target-behavior section, the clicked waypoint shown as coordinates and the Create
 * button, with separators between them, all editing one go-to builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.gui.APropEditPanel;

/** The panel of the "Goto Waypoint" behavior tool. */
public class NewGotoWaypointPnl extends APropEditPanel<GotoActionBuilder> {
    public NewGotoWaypointPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TargetsPnl(Intl.intl("Click the waypoint in the view.")));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
