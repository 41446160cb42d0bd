package merlin.builders;

import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;

/** The room edge nearest a point: the edge's ends, the nearest point on it and the room. */
public class EdgePick {
    public final IEgressOccupiable room;
    public final Point3d a, b, at;

    private EdgePick(IEgressOccupiable room, Point3d a, Point3d b, Point3d at) {
        this.room = room;
        this.a = a;
        this.b = b;
        this.at = at;
    }

    /** The nearest edge (in plan, at about the same height) within tol metres, or null. */
    public static EdgePick find(MerlinData data, Point3d p, double tol) {
        EdgePick best = null;
        double bestD = tol;
        for (IEgressOccupiable r : data.allObjs(IEgressOccupiable.class)) {
            for (List<Point3d> loop : RoomUtil.getLoops(r)) {
                for (int i = 0; i < loop.size(); i++) {
                    Point3d a = loop.get(i), b = loop.get((i + 1) % loop.size());
                    Point3d q = nearest(a, b, p);
                    double d = Math.hypot(q.x - p.x, q.y - p.y);
                    if (d < bestD && Math.abs(q.z - p.z) < 0.5) {
                        bestD = d;
                        best = new EdgePick(r, a, b, q);
                    }
                }
            }
        }
        return best;
    }

    static Point3d nearest(Point3d a, Point3d b, Point3d p) {
        Vector3d ab = new Vector3d();
        ab.sub(b, a);
        double len2 = ab.lengthSquared();
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * ab.x + (p.y - a.y) * ab.y + (p.z - a.z) * ab.z) / len2));
        Point3d q = new Point3d(a);
        q.scaleAdd(t, ab, q);
        return q;
    }

    public double length() {
        return a.distance(b);
    }

    /** Unit direction along the edge. */
    public Vector3d dir() {
        Vector3d d = new Vector3d();
        d.sub(b, a);
        d.normalize();
        return d;
    }

    /** The two ends of a segment of the given width along the edge, centred as near 'at' as the edge allows. */
    public Point3d[] segment(double width) {
        double len = length();
        double w = Math.min(width, len);
        double t = a.distance(at);
        t = Math.max(w / 2, Math.min(len - w / 2, t));
        Vector3d d = dir();
        Point3d p1 = new Point3d(a), p2 = new Point3d(a);
        p1.scaleAdd(t - w / 2, d, a);
        p2.scaleAdd(t + w / 2, d, a);
        return new Point3d[] { p1, p2 };
    }

    /** Horizontal unit normal of the edge pointing away from the room. */
    public Vector3d outward() {
        Vector3d d = dir();
        Vector3d n = new Vector3d(d.y, -d.x, 0);
        thunderheadeng.geometry.AABox bx = room.getBounds();
        double cx = (bx.getMinX() + bx.getMaxX()) / 2, cy = (bx.getMinY() + bx.getMaxY()) / 2;
        if (n.x * (at.x - cx) + n.y * (at.y - cy) < 0)
            n.negate();
        return n;
    }
}
