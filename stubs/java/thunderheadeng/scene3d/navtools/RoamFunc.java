/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Walks through the model: dragging up/down moves forward/back, left/right turns; a click selects. */
public class RoamFunc extends AToolFunction<CursorTool> {
    public static final Icon ICON = NavtoolUtil.icon("roam16.gif");
    private final SelectionFunc d_select;
    private AABox d_bounds;
    private final Point d_last = new Point();

    public RoamFunc(SelectionFunc select) {
        d_select = select;
    }

    public void setModelBounds(AABox bounds) {
        d_bounds = bounds;
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_last.setLocation(e.getPoint());
        d_select.mousePressed(tool, e);
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        d_select.mouseReleased(tool, e);
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getCamera();
        if (cam != null && SwingUtilities.isLeftMouseButton(e)) {
            double step = d_bounds != null && d_bounds.isValid()
                    ? Math.max(d_bounds.getMaxX() - d_bounds.getMinX(), d_bounds.getMaxY() - d_bounds.getMinY()) / 500 : 0.05;
            javax.vecmath.Vector3d v = cam.getViewVector();
            javax.vecmath.Point3d eye = cam.getEye(), ctr = cam.getCenter();
            v.scale((d_last.y - e.getY()) * step);
            eye.add(v);
            ctr.add(v);
            cam.set(eye, ctr, cam.getUp());
            cam.orbit(-(e.getX() - d_last.x) * 0.005, 0);
            tool.repaint();
        }
        d_last.setLocation(e.getPoint());
    }
}
