/*
 * Adjusts a picked point in priority order. It tries the nearest room-loop vertex within
 * tolerance, then the nearest point on a loop edge, then the first grid snapper among the
 * locator's extras, and otherwise returns the point unchanged. Every snapped result keeps the
 * picked z. All model reads happen under the read lock.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.util.List;
import javax.vecmath.Point3d;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.Snappers;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Snaps a picked point on the working plane: to a room corner, else to a room edge, within a
 * few pixels; else to the snap grid when it is shown (the view registers it with the locator).
 */
class Snap {
    /** Snap distance in pixels. */
    private static final int PIXELS = 8;

    static Point3d snap(CursorTool tool, MerlinData data, Point3d p) {
        if (p == null)
            return null;
        Camera cam = tool.getCamera();
        Component c = tool.getAttachedComponent();
        // Converts PIXELS screen pixels to model units. Example: a view height of 20 on a
        // 400-pixel-high component gives 0.05 per pixel, so tol is 0.4. The value 0.1 is used when
        // there is no camera or component, or the height is zero, which also avoids dividing by
        // zero.
        double tol = cam == null || c == null || c.getHeight() == 0 ? 0.1 : cam.getViewHeight() / c.getHeight() * PIXELS;
        data.beginRead();
        try {
            Point3d best = null;
            // A candidate must be strictly closer than tol, and each better one tightens the bound
            // for the rest.
            double bestD = tol;
            // corners first
            for (IEgressOccupiable r : data.allObjs(IEgressOccupiable.class))
                for (List<Point3d> loop : RoomUtil.getLoops(r))
                    for (Point3d v : loop) {
                        double d = Math.hypot(v.x - p.x, v.y - p.y);
                        // Only vertices within 0.5 vertically count, so loops on other storeys are
                        // ignored.
                        if (d < bestD && Math.abs(v.z - p.z) < 0.5) {
                            bestD = d;
                            best = new Point3d(v.x, v.y, p.z);
                        }
                    }
            // Any vertex within tolerance beats every edge, even an edge that is nearer.
            if (best != null)
                return best;
            for (IEgressOccupiable r : data.allObjs(IEgressOccupiable.class))
                for (List<Point3d> loop : RoomUtil.getLoops(r))
                    for (int i = 0; i < loop.size(); i++) {
                        // The modulo wraps the last vertex back to the first, so the closing edge
                        // is tested too.
                        Point3d a = loop.get(i), b = loop.get((i + 1) % loop.size());
                        double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
                        // A zero-length edge would divide by zero below. An edge's height is
                        // judged by its start vertex only.
                        if (len2 == 0 || Math.abs(a.z - p.z) > 0.5)
                            continue;
                        // Projects p onto the edge and clamps to its ends. Example: a=(0,0),
                        // b=(4,0), p=(1,0.2) gives t=4/16=0.25, q=(1,0) and d=0.2.
                        double t = Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
                        double qx = a.x + t * dx, qy = a.y + t * dy, d = Math.hypot(qx - p.x, qy - p.y);
                        if (d < bestD) {
                            bestD = d;
                            best = new Point3d(qx, qy, p.z);
                        }
                    }
            if (best != null)
                return best;
            for (Object o : data.geomLocation.getLocator().getExtra())
                if (o instanceof Snappers.GridSnapper) {
                    // The first grid snapper that returns a point wins; one that returns null
                    // passes to the next.
                    Point3d g = ((Snappers.GridSnapper) o).snap(p, tol);
                    if (g != null)
                        return g;
                }
            return p;
        } finally {
            data.endRead();
        }
    }
}
