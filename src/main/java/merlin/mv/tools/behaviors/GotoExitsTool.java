package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;

/** The "GotoExits" action tool; clicks in the view pick the targets. */
public class GotoExitsTool extends BehaviorActionTool<GotoActionBuilder> {
    public GotoExitsTool(ModelView view) {
        super(view);
    }
}
