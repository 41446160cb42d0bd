/*
 * Takes two clicks as opposite corners of a rectangle. It then finds the rooms whose bounding
 * boxes overlap that rectangle in plan and whose floor lies within 0.5 of its height, and places
 * up to d_count occupants at random points inside them. Rooms are looked up under a read lock, and
 * the occupants are added through the inherited addAgents as one undo step.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.tools.NewAgentRectTool;
import thunderheadeng.geometry.AABox;

/** Adds a number of occupants at random places inside the rooms within a rectangle (two clicked corners). */
public class AgentRectDropper extends AgentDropper {
    private final WorkingPlane d_plane;
    private final NewAgentRectTool d_tool;
    private final List<Point3d> d_corners = new ArrayList<>();
    /**
     * The number of occupants one rectangle aims for; fewer may be placed.
     */
    private int d_count = 10;
    private final Random d_random = new Random();

    public AgentRectDropper(MerlinData data, WorkingPlane plane, NewAgentRectTool tool) {
        super(data);
        d_plane = plane;
        d_tool = tool;
    }

    public int getCount() {
        return d_count;
    }

    public void setCount(int n) {
        d_count = n;
        changed(null);
    }

    public List<Point3d> getCorners() {
        // Returns the live list rather than a copy; between clicks it holds zero or one point.
        return d_corners;
    }

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane == null)
            return;
        d_corners.add(onPlane);
        if (d_corners.size() == 2) {
            // c[0] and c[2] are passed to places as its min and max corners.
            Point3d[] c = RectBuilder.corners(d_corners.get(0), d_corners.get(1));
            // Cleared before the occupants are added, so the next click starts a new rectangle.
            d_corners.clear();
            List<Point3d> pts;
            d_data.beginRead();
            try {
                pts = places(c[0], c[2]);
            } finally {
                d_data.endRead();
            }
            // Called after endRead, because addAgents takes the write lock itself.
            addAgents(pts, Intl.intl("New Occupants"));
        }
        changed(null);
    }

    /** d_count random points in the rectangle that lie in a room (near the working height). */
    private List<Point3d> places(Point3d min, Point3d max) {
        List<Point3d> pts = new ArrayList<>();
        List<List<List<Point3d>>> rooms = new ArrayList<>();
        for (IEgressOccupiable r : d_data.allObjs(IEgressOccupiable.class)) {
            AABox b = r.getBounds();
            // Tests plan overlap of the bounding box plus a 0.5 height tolerance; bounds that are
            // null or invalid skip the room.
            if (b != null && b.isValid() && b.getMaxX() >= min.x && b.getMinX() <= max.x && b.getMaxY() >= min.y && b.getMinY() <= max.y
                    && Math.abs(b.getMinZ() - min.z) < 0.5)
                rooms.add(RoomUtil.getLoops(r));
        }
        // Tries are capped at 100 per requested occupant, e.g. 1000 for the default 10, so a
        // rectangle with little room area ends with fewer points instead of looping forever.
        for (int tries = 0; pts.size() < d_count && tries < d_count * 100; tries++) {
            Point3d p = new Point3d(min.x + d_random.nextDouble() * (max.x - min.x), min.y + d_random.nextDouble() * (max.y - min.y), min.z);
            for (List<List<Point3d>> loops : rooms) {
                if (inside(loops, p)) {
                    // The point takes the height of the room's first loop vertex, not the clicked
                    // height.
                    p.z = loops.get(0).get(0).z;
                    pts.add(p);
                    break;
                }
            }
        }
        return pts;
    }

    /** Even-odd test in plan against all loops of a room. */
    static boolean inside(List<List<Point3d>> loops, Point3d p) {
        boolean in = false;
        for (List<Point3d> loop : loops) {
            // j trails i by one and starts at the last vertex, so every edge, including the
            // closing one, is tested exactly once.
            for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
                Point3d a = loop.get(i), b = loop.get(j);
                // Counts edges crossed by a ray towards +x. The first test rules out horizontal
                // edges, so the division never divides by zero. Crossings in all loops flip the
                // same flag, so a point in a hole counts as outside.
                if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
                    in = !in;
            }
        }
        return in;
    }

    @Override
    public void reset() {
        // Drops a half-picked rectangle before the cursor is cleared.
        d_corners.clear();
        super.reset();
    }
}
