package merlin.mv.tools;

import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

/** Draws a thick wall: click its two ends; the wall is cut out of the rooms it crosses. */
public class NewWallSubTool extends MerlinTool<PlanarGeomBuilder> {
    public NewWallSubTool(ModelView view) {
        super(view, new PlanarGeomFunc());
    }
}
