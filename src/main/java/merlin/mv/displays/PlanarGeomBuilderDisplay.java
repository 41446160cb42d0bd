/*
 * Shows a planar tool's picked points, with the cursor appended as the last point, and redraws
 * whenever the builder notifies.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import javax.vecmath.Point3d;
import merlin.builders.PlanarGeomBuilder;
import merlin.mv.ModelView;

/** Shows the points a planar tool has picked, joined up to the cursor. */
public class PlanarGeomBuilderDisplay implements IPropsDisplay<PlanarGeomBuilder> {
    private final ModelView d_view;
    private final PointsDisplay d_display = new PointsDisplay(Color.GREEN);
    private PlanarGeomBuilder d_props;
    private final Observer d_obs = (o, arg) -> refresh();

    public PlanarGeomBuilderDisplay(ModelView view) {
        d_view = view;
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return d_display;
    }

    @Override
    public void setProps(PlanarGeomBuilder props) {
        if (d_props != null)
            d_props.deleteObserver(d_obs);
        d_props = props;
        props.addObserver(d_obs);
        refresh();
    }

    private void refresh() {
        // A copy, so adding the cursor never changes the builder's own list.
        List<Point3d> pts = new ArrayList<>(d_props.getPoints());
        // The cursor is added only after at least one point is picked, so nothing is drawn before
        // the first click.
        if (!pts.isEmpty() && d_props.getCursor() != null)
            pts.add(d_props.getCursor());
        // The builder's closed-shape flag is passed through with the points.
        d_display.setPoints(pts, d_props.isClosedShape());
        d_view.repaint();
    }
}
