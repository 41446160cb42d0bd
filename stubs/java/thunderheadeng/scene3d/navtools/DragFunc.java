/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging pans the camera. */
public class DragFunc extends AToolFunction<CursorTool> {
    public static final Icon ICON = NavtoolUtil.icon("pan16.gif");
    private final Point d_last = new Point();

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_last.setLocation(e.getPoint());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getCamera();
        if (cam != null) {
            int h = Math.max(1, tool.getAttachedComponent() == null ? 1 : tool.getAttachedComponent().getHeight());
            double scale = cam.getViewHeight() / h;
            cam.pan(-(e.getX() - d_last.x) * scale, (e.getY() - d_last.y) * scale);
            tool.repaint();
        }
        d_last.setLocation(e.getPoint());
    }
}
