/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A perspective camera; fov is the vertical field of view in degrees. */
public class PerspectiveCamera extends Camera {
    public static class FrustumRecord implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Vertical field of view in radians. */
        public double fov;
    }

    private double d_fov;

    public PerspectiveCamera(Point3d eye, Point3d center, Vector3d up, double near, double far, double fov) {
        super(eye, center, up, near, far);
        d_fov = fov;
    }

    public double getFov() {
        return d_fov;
    }

    @Override
    public double getViewHeight() {
        return 2 * getDistance() * Math.tan(Math.toRadians(d_fov) / 2);
    }

    @Override
    public Camera createCopyCam() {
        return new PerspectiveCamera(d_eye, d_center, d_up, d_near, d_far, d_fov);
    }

    @Override
    protected double fitDistance(double r, int width, int height) {
        double aspect = width > 0 && height > 0 ? (double) width / height : 1;
        double half = Math.toRadians(d_fov) / 2;
        double halfNarrow = aspect < 1 ? Math.atan(Math.tan(half) * aspect) : half;
        return r / Math.sin(halfNarrow);
    }

    @Override
    public void getPickRay(double x, double y, int w, int h, Point3d begin, Vector3d dir) {
        Vector3d[] b = basis();
        double aspect = w > 0 && h > 0 ? (double) w / h : 1;
        double nx = w > 0 ? 2 * x / w - 1 : 0, ny = h > 0 ? 1 - 2 * y / h : 0;
        double t = Math.tan(Math.toRadians(d_fov) / 2);
        begin.set(d_eye);
        dir.set(b[0]);
        dir.scaleAdd(nx * t * aspect, b[1], dir);
        dir.scaleAdd(ny * t, b[2], dir);
        dir.normalize();
    }

    @Override
    public void apply(CameraRecord rec) {
        super.apply(rec);
        if (rec.frustum instanceof FrustumRecord) d_fov = Math.toDegrees(((FrustumRecord) rec.frustum).fov);
    }

    @Override
    public CameraRecord capture() {
        CameraRecord rec = super.capture();
        FrustumRecord f = new FrustumRecord();
        f.fov = Math.toRadians(d_fov);
        rec.frustum = f;
        return rec;
    }
}
