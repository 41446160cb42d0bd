package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;

/** The "GotoElevators" action tool; clicks in the view pick the targets. */
public class GotoElevatorsTool extends BehaviorActionTool<GotoActionBuilder> {
    public GotoElevatorsTool(ModelView view) {
        super(view);
    }
}
