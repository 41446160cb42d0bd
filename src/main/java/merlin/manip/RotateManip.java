/*
 * Rotates about a vertical axis through a centre. The angle is either measured from three picked
 * points or set directly, and getTransform builds translate-rotate-translate around that centre.
 */
package merlin.manip;

import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;

/** Rotates the selection about a vertical axis through a centre (three clicks: centre, from, to; or typed in). */
public class RotateManip extends ATransformManip {
    private final Point3d d_center = new Point3d();
    private double d_angle;

    public Point3d getCenter() {
        return new Point3d(d_center);
    }

    public void setCenter(Point3d c) {
        d_center.set(c);
        changed(null);
    }

    /** Angle in radians, counter-clockwise seen from above. */
    public double getAngle() {
        return d_angle;
    }

    public void setAngle(double a) {
        d_angle = a;
        changed(null);
    }

    @Override
    protected int getPointCount() {
        return 3;
    }

    @Override
    protected void setFromPoints(List<Point3d> pts) {
        d_center.set(pts.get(0));
        // Each atan2 gives the direction of a picked point as seen from the centre. For example,
        // centre (0,0), from (1,0) and to (0,1) give a1=0 and a2=π/2, so the angle is π/2. The
        // difference is not wrapped and can lie outside (-π, π], which rotZ accepts.
        double a1 = Math.atan2(pts.get(1).y - d_center.y, pts.get(1).x - d_center.x);
        double a2 = Math.atan2(pts.get(2).y - d_center.y, pts.get(2).x - d_center.x);
        d_angle = a2 - a1;
    }

    @Override
    public Matrix4d getTransform() {
        Matrix4d rot = new Matrix4d();
        rot.rotZ(d_angle);
        Matrix4d to = new Matrix4d();
        to.setIdentity();
        to.setTranslation(new Vector3d(d_center));
        Matrix4d from = new Matrix4d();
        from.setIdentity();
        from.setTranslation(new Vector3d(-d_center.x, -d_center.y, -d_center.z));
        // The product is to·rot·from, which is applied to a point from right to left: move the
        // centre to the origin, rotate, then move back. rotZ never changes z, so the z parts of
        // the two translations cancel.
        to.mul(rot);
        to.mul(from);
        return to;
    }

    @Override
    protected String getUndoName() {
        return Intl.intl("Rotate Objects");
    }
}
