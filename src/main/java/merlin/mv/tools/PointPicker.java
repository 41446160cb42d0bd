/*
 * Reports each point clicked on the working plane to one listener, after Snap adjusts it. The
 * plane is rebuilt from the data on every release, so it follows the current working height.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import javax.vecmath.Point3d;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Tells its listener each point clicked on the working plane. */
public class PointPicker extends AToolFunction<CursorTool> {
    private final MerlinData d_data;
    private final RenderComponent d_comp;
    private IPointPickListener d_listener;

    public PointPicker(MerlinData data, RenderComponent comp) {
        d_data = data;
        d_comp = comp;
    }

    public void setListener(IPointPickListener listener) {
        d_listener = listener;
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        CursorTool.Ray ray = tool.getPickRay(e.getPoint());
        Point3d p = Snap.snap(tool, d_data, new WorkingPlane(d_data).intersect(ray.begin, ray.dir));
        // A point is dropped when the ray misses the plane or no listener is set. A release of any
        // button counts.
        if (p != null && d_listener != null)
            d_listener.pointPicked(p);
    }
}
