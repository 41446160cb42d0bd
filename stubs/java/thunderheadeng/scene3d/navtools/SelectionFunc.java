/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import thunderheadeng.scene3d.picking.GeomPicker;

/** A click picks the object under the cursor and hands it to the selector. */
public class SelectionFunc extends AToolFunction<CursorTool> {
    private final GeomPicker d_picker;
    private final ISelector d_selector;
    private final Point d_start = new Point();

    public SelectionFunc(GeomPicker picker, ISelector selector) {
        d_picker = picker;
        d_selector = selector;
    }

    public GeomPicker getPicker() {
        return d_picker;
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_start.setLocation(e.getPoint());
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (d_start.distance(e.getPoint()) > 3)
            return;
        CursorTool.Ray ray = tool.getPickRay(e.getPoint());
        d_selector.select(d_picker.pick(ray.begin, ray.dir), e);
        tool.repaint();
    }
}
