/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging a box zooms the camera onto it. */
public class ZoomBoxFunc extends AToolFunction<CursorTool> {
    public static final Icon ICON = NavtoolUtil.icon("zoombox16.gif");
    private final Point d_start = new Point();

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_start.setLocation(e.getPoint());
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getCamera();
        Component c = tool.getAttachedComponent();
        int bw = Math.abs(e.getX() - d_start.x), bh = Math.abs(e.getY() - d_start.y);
        if (cam == null || c == null || bw < 2 || bh < 2)
            return;
        double scale = cam.getViewHeight() / Math.max(1, c.getHeight());
        double cx = (e.getX() + d_start.x) / 2.0 - c.getWidth() / 2.0;
        double cy = (e.getY() + d_start.y) / 2.0 - c.getHeight() / 2.0;
        cam.pan(cx * scale, -cy * scale);
        cam.zoom(Math.min((double) c.getWidth() / bw, (double) c.getHeight() / bh));
        tool.repaint();
    }
}
