package merlin.mv.tools.behaviors;

import java.util.function.Predicate;
import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;

/** The "Goto Rooms" action tool; clicks in the view pick the rooms (those the filter accepts). */
public class GotoRoomsTool extends BehaviorActionTool<GotoActionBuilder> {
    private final Predicate<?> d_filter;

    public GotoRoomsTool(ModelView view, Predicate<?> filter) {
        super(view);
        d_filter = filter;
    }

    public Predicate<?> getFilter() {
        return d_filter;
    }
}
