package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;

/** The "GotoWaypoint" action tool; clicks in the view pick the targets. */
public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder> {
    public GotoWaypointTool(ModelView view) {
        super(view);
    }
}
