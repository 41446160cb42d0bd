/*
 * Shows a single white point at the occupant tool's cursor while the display is in the scene. The
 * tool's settings object notifies the observer, and each notification redraws the point.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collections;
import java.util.Observer;
import javax.vecmath.Point3d;
import merlin.builders.AgentDropper;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

/** Shows where the occupant tool would place an occupant (at the cursor). */
public class AgentDropperDisplay implements IPropsDisplay<AgentDropper> {
    private final RenderComponent d_comp;
    private final AgentRenderer d_renderer;
    private final PointsDisplay d_display = new PointsDisplay(Color.WHITE);
    private AgentDropper d_props;
    /**
     * The point is drawn only while this is true.
     */
    private boolean d_inScene;
    private final Observer d_obs = (o, arg) -> refresh();

    public AgentDropperDisplay(RenderComponent comp, AgentRenderer renderer) {
        d_comp = comp;
        d_renderer = renderer;
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return d_display;
    }

    @Override
    public void setProps(AgentDropper props) {
        // Detaching from the previous settings object stops its notifications from redrawing this
        // display. No refresh happens here, so nothing appears until the next notification or
        // addToScene.
        if (d_props != null)
            d_props.deleteObserver(d_obs);
        d_props = props;
        props.addObserver(d_obs);
    }

    public void addToScene() {
        d_inScene = true;
        refresh();
    }

    public void removeFromScene() {
        d_inScene = false;
        // Clears the point directly, whatever the cursor holds.
        d_display.setPoints(Collections.<Point3d>emptyList(), false);
        d_comp.repaint();
    }

    private void refresh() {
        // The list is empty when the display is out of the scene, when no settings are set, or
        // when there is no cursor.
        Point3d c = d_inScene && d_props != null ? d_props.getCursor() : null;
        d_display.setPoints(c == null ? Collections.<Point3d>emptyList() : Collections.singletonList(c), false);
        d_comp.repaint();
    }
}
