package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;
import thunderheadeng.scene3d.navtools.AToolFunction;

/**
 * The tool of one kind of behavior action: its panel sets up the action and "Create" adds it
 * to the selected behaviors. Clicks in the view go to the builder when it takes points.
 */
public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {
    public BehaviorActionTool(ModelView view) {
        super(view, new PickFunc());
    }

    protected BehaviorActionTool(ModelView view, AToolFunction<?> func) {
        super(view, func);
    }
}
