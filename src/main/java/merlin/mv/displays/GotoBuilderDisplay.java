/*
 * Shows the waypoint picked for a Goto Waypoint action as one orange point, redrawn whenever the
 * action builder notifies.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import javax.vecmath.Point3d;
import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;

/** Shows the waypoint picked for a "Goto Waypoint" action. */
public class GotoBuilderDisplay implements IPropsDisplay<GotoActionBuilder> {
    private final ModelView d_view;
    private final PointsDisplay d_display = new PointsDisplay(Color.ORANGE);
    private GotoActionBuilder d_props;
    private final Observer d_obs = (o, arg) -> refresh();

    public GotoBuilderDisplay(ModelView view) {
        d_view = view;
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return d_display;
    }

    @Override
    public void setProps(GotoActionBuilder props) {
        // Stops the previous builder from redrawing this display.
        if (d_props != null)
            d_props.deleteObserver(d_obs);
        d_props = props;
        props.addObserver(d_obs);
        // Draws the current point straight away instead of waiting for a notification.
        refresh();
    }

    private void refresh() {
        List<Point3d> pts = new ArrayList<>();
        // Without a point the list stays empty, which clears the marker.
        if (d_props.getPoint() != null)
            pts.add(d_props.getPoint());
        // The second argument is the same flag that PlanarGeomBuilderDisplay fills from
        // isClosedShape. A single point passes false.
        d_display.setPoints(pts, false);
        d_view.repaint();
    }
}
