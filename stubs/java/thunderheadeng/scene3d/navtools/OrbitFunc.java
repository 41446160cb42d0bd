/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.Icon;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging turns the camera about its centre. */
public class OrbitFunc extends AToolFunction<CursorTool> {
    public static final Icon ICON = NavtoolUtil.icon("orbit16.gif");
    private final Point d_last = new Point();

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_last.setLocation(e.getPoint());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        Camera cam = tool.getCamera();
        if (cam != null) {
            cam.orbit(-(e.getX() - d_last.x) * 0.01, -(e.getY() - d_last.y) * 0.01);
            tool.repaint();
        }
        d_last.setLocation(e.getPoint());
    }
}
