package merlin.mv.tools;

import java.awt.Color;
import merlin.manip.ATransformManip;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.PointsDisplay;

/** A tool transforming the selection with its manipulator: the clicked points set the transform, which is then applied. */
public abstract class ATransformTool<T extends ATransformManip> extends MerlinTool<T> {
    private final PointsDisplay d_display = new PointsDisplay(Color.CYAN);

    protected ATransformTool(ModelView view) {
        super(view, new PointFunc());
    }

    public IMerlinDisplay getDisplay() {
        return d_display;
    }
}
