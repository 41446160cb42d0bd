/*
 * Gathers points for a click-driven tool. Each left click casts a pick ray onto the working plane,
 * snaps the hit and stores it. With a fixed count, the set completes on the click that reaches
 * that count; with a count of 0, it completes on a double click or Enter. pointsChanged is called
 * after each change so that a display can follow.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.builders.WorkingPlane;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Collects points clicked on the working plane; when `needed` points are in (or on a double
 * click / Enter when needed is 0) it hands them to done(). Esc or the right button drops them.
 */
abstract class ClickFunc extends AToolFunction<CursorTool> {
    /**
     * 0 means an open-ended count, ended only by a double click or Enter. For example, 2 finishes
     * on the second stored point.
     */
    private final int d_needed;
    protected final List<Point3d> d_points = new ArrayList<>();

    ClickFunc(int needed) {
        d_needed = needed;
    }

    protected abstract void done(CursorTool tool, List<Point3d> pts);

    /** The points changed (for a display). */
    protected void pointsChanged() {
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void deactivate(CursorTool tool) {
        d_points.clear();
        pointsChanged();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            d_points.clear();
        } else if (e.getClickCount() > 1 && d_needed == 0) {
            finish(tool);
            return;
        } else {
            CursorTool.Ray ray = tool.getPickRay(e.getPoint());
            MerlinData data = MerlinApp.getApp().getData();
            Point3d p = Snap.snap(tool, data, new WorkingPlane(data).intersect(ray.begin, ray.dir));
            // When snapping yields null, no point is stored and the count does not advance.
            if (p != null)
                d_points.add(p);
            if (d_needed > 0 && d_points.size() >= d_needed) {
                finish(tool);
                return;
            }
        }
        pointsChanged();
        tool.repaint();
    }

    private void finish(CursorTool tool) {
        // The copy is taken before the list is cleared, so done() gets the points while the shared
        // list is already empty for the next run.
        List<Point3d> pts = new ArrayList<>(d_points);
        d_points.clear();
        pointsChanged();
        done(tool, pts);
        tool.repaint();
    }

    @Override
    public void keyPressed(CursorTool tool, KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            d_points.clear();
            pointsChanged();
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER && d_needed == 0) {
            finish(tool);
        }
    }
}
