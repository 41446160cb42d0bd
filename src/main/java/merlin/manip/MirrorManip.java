/*
 * Builds a reflection across the vertical plane containing the line from p1 to p2, set either from
 * two picked points or through setLine. getTransform turns that line into a 4x4 matrix that flips
 * x and y and leaves z alone.
 */
package merlin.manip;

import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import merlin.Intl;

/** Mirrors the selection in the vertical plane through two clicked points. */
public class MirrorManip extends ATransformManip {
    private final Point3d d_p1 = new Point3d();
    /**
     * With p1 at the origin, this default puts the line on the Y axis, so the default transform
     * maps x to -x.
     */
    private final Point3d d_p2 = new Point3d(0, 1, 0);

    public Point3d[] getLine() {
        return new Point3d[] { new Point3d(d_p1), new Point3d(d_p2) };
    }

    public void setLine(Point3d p1, Point3d p2) {
        d_p1.set(p1);
        d_p2.set(p2);
        changed(null);
    }

    @Override
    protected int getPointCount() {
        return 2;
    }

    @Override
    protected void setFromPoints(List<Point3d> pts) {
        d_p1.set(pts.get(0));
        d_p2.set(pts.get(1));
    }

    @Override
    public Matrix4d getTransform() {
        double dx = d_p2.x - d_p1.x, dy = d_p2.y - d_p1.y, len = Math.hypot(dx, dy);
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        // If the two points coincide there is no line direction, so the identity is returned and
        // nothing moves.
        if (len < 1e-12)
            return m;
        // normal of the plane in XY
        double nx = -dy / len, ny = dx / len, d = nx * d_p1.x + ny * d_p1.y;
        // These entries are p' = p - 2(n·p - d)n for the unit normal n. For example, p1=(1,0) and
        // p2=(1,1) give n=(-1,0) and d=-1, so x' = -x + 2. The point x=1 stays fixed and x=0 goes
        // to 2. The z row and column keep their identity values.
        m.m00 = 1 - 2 * nx * nx;
        m.m01 = -2 * nx * ny;
        m.m10 = -2 * nx * ny;
        m.m11 = 1 - 2 * ny * ny;
        m.m03 = 2 * d * nx;
        m.m13 = 2 * d * ny;
        return m;
    }

    @Override
    protected String getUndoName() {
        return Intl.intl("Mirror Objects");
    }
}
