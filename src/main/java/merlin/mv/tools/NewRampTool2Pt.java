package merlin.mv.tools;

import merlin.builders.CorridorBuilder;
import merlin.mv.ModelView;

/** Adds a ramp between two room edges, from one point on each. */
public class NewRampTool2Pt extends MerlinTool<CorridorBuilder> {
    public NewRampTool2Pt(ModelView view) {
        super(view, new PointFunc());
    }
}
