package merlin.mv.tools;

import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

/** Draws a rectangle (click two opposite corners) made into an object of type T by the builder's geometry builder. */
public class NewRectTool<T> extends MerlinTool<PlanarGeomBuilder> {
    public NewRectTool(ModelView view) {
        super(view, new PlanarGeomFunc());
    }
}
