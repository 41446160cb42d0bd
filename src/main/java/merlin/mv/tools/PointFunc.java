/*
 * Forwards input to the tool's settings object only when it implements IPointBuilder; otherwise
 * every handler does nothing. Mouse moves report the working-plane point under the cursor. Other
 * button releases report that point together with the pick ray. Right click, Esc or deactivation
 * reset the builder.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;
import merlin.builders.IPointBuilder;
import merlin.builders.WorkingPlane;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Hands clicks (with the point on the working plane) to a tool's settings object when it is an IPointBuilder; Esc or the right button resets it. */
class PointFunc extends AToolFunction<MerlinTool<?>> {
    private static IPointBuilder builder(MerlinTool<?> tool) {
        // Looked up on every event, so a new object given by setProps takes effect on the next
        // event.
        return tool.props() instanceof IPointBuilder ? (IPointBuilder) tool.props() : null;
    }

    @Override
    public Cursor getCursor(MerlinTool<?> tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void deactivate(MerlinTool<?> tool) {
        IPointBuilder b = builder(tool);
        if (b != null)
            b.reset();
    }

    @Override
    public void mouseMoved(MerlinTool<?> tool, MouseEvent e) {
        IPointBuilder b = builder(tool);
        // No snapping is applied. The point is null when the ray misses the plane, and the builder
        // receives it as is.
        if (b != null)
            b.cursorMoved(tool.pickOnPlane(new WorkingPlane(b.getData()), e.getPoint()));
    }

    @Override
    public void mouseReleased(MerlinTool<?> tool, MouseEvent e) {
        IPointBuilder b = builder(tool);
        if (b == null)
            return;
        if (SwingUtilities.isRightMouseButton(e)) {
            b.reset();
        } else {
            CursorTool.Ray ray = tool.getPickRay(e.getPoint());
            // The ray is passed along with the plane point, so the builder can work with the ray
            // itself. The point may be null when the ray misses the plane. A fresh WorkingPlane is
            // built each time, so it follows the data's current settings.
            b.pointPicked(new WorkingPlane(b.getData()).intersect(ray.begin, ray.dir), ray.begin, ray.dir);
        }
        tool.repaint();
    }

    @Override
    public void keyPressed(MerlinTool<?> tool, KeyEvent e) {
        IPointBuilder b = builder(tool);
        if (b != null && e.getKeyCode() == KeyEvent.VK_ESCAPE)
            b.reset();
    }
}
