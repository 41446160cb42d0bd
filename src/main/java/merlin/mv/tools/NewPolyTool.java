package merlin.mv.tools;

import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

/** Draws a polygonal room: click its corners, then the first one again (or double click). */
public class NewPolyTool extends MerlinTool<PlanarGeomBuilder> {
    public NewPolyTool(ModelView view) {
        super(view, new PlanarGeomFunc());
    }
}
