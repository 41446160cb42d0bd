package merlin.mv.tools;

import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

/** Draws an occupant source: click two opposite corners. */
public class OccSourceTool extends MerlinTool<PlanarGeomBuilder> {
    public OccSourceTool(ModelView view) {
        super(view, new PlanarGeomFunc());
    }
}
