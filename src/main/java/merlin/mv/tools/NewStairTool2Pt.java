package merlin.mv.tools;

import merlin.builders.CorridorBuilder;
import merlin.mv.ModelView;

/** Adds stairs between two room edges, from one point on each. */
public class NewStairTool2Pt extends MerlinTool<CorridorBuilder> {
    public NewStairTool2Pt(ModelView view) {
        super(view, new PointFunc());
    }
}
