/*
 * Drives the tool's PlanarGeomBuilder from the mouse and keys. Each left click adds a snapped
 * working-plane point. Mouse moves update the builder's cursor once a point exists. Deactivating
 * the tool resets the builder. Every handler does nothing while the tool has no props.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.builders.PlanarGeomBuilder;

/** Clicks add points on the working plane to the tool's planar builder; a double click or Enter finishes, Esc or the right button cancels. */
class PlanarGeomFunc extends thunderheadeng.scene3d.navtools.AToolFunction<MerlinTool<PlanarGeomBuilder>> {
    @Override
    public Cursor getCursor(MerlinTool<PlanarGeomBuilder> tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void deactivate(MerlinTool<PlanarGeomBuilder> tool) {
        if (tool.props() != null)
            tool.props().reset();
    }

    @Override
    public void mouseMoved(MerlinTool<PlanarGeomBuilder> tool, MouseEvent e) {
        PlanarGeomBuilder b = tool.props();
        // Before the first point is placed, cursor moves are ignored.
        if (b != null && !b.getPoints().isEmpty())
            b.setCursor(Snap.snap(tool, b.getData(), tool.pickOnPlane(b.getWorkingPlane(), e.getPoint())));
    }

    @Override
    public void mouseReleased(MerlinTool<PlanarGeomBuilder> tool, MouseEvent e) {
        PlanarGeomBuilder b = tool.props();
        if (b == null)
            return;
        // The right button is tested first, so a right double click still resets.
        if (SwingUtilities.isRightMouseButton(e)) {
            b.reset();
        } else if (e.getClickCount() > 1) {
            b.finish();
        } else {
            Point3d p = Snap.snap(tool, b.getData(), tool.pickOnPlane(b.getWorkingPlane(), e.getPoint()));
            // A click whose ray misses the working plane gives null and adds nothing.
            if (p != null)
                b.addPoint(p);
        }
        tool.repaint();
    }

    @Override
    public void keyPressed(MerlinTool<PlanarGeomBuilder> tool, KeyEvent e) {
        PlanarGeomBuilder b = tool.props();
        if (b == null)
            return;
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            b.finish();
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            b.reset();
    }
}
