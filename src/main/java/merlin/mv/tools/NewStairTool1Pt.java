package merlin.mv.tools;

import merlin.builders.CorridorBuilder;
import merlin.mv.ModelView;

/** Adds stairs from one point on a room edge (length and direction from the panel). */
public class NewStairTool1Pt extends MerlinTool<CorridorBuilder> {
    public NewStairTool1Pt(ModelView view) {
        super(view, new PointFunc());
    }
}
