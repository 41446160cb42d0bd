/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.Icon;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging up/down or the wheel zooms the camera. */
public class ZoomFunc extends AToolFunction<CursorTool> {
    public static final Icon ICON = NavtoolUtil.icon("zoom16.gif");
    private final Point d_last = new Point();

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_last.setLocation(e.getPoint());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        zoom(tool, Math.pow(1.01, d_last.y - e.getY()));
        d_last.setLocation(e.getPoint());
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        zoom(tool, Math.pow(1.1, -e.getWheelRotation()));
    }

    static void zoom(CursorTool tool, double factor) {
        Camera cam = tool.getCamera();
        if (cam != null) {
            cam.zoom(factor);
            tool.repaint();
        }
    }
}
