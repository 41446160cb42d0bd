/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A parallel-projection camera; worldHeight is the height of the view in model units. */
public class OrthoCamera extends Camera {
    public static class FrustumRecord implements Serializable {
        private static final long serialVersionUID = 1L;
        public double worldHeight;
    }

    private double d_worldHeight;

    public OrthoCamera(Point3d eye, Point3d center, Vector3d up, double near, double far, double worldHeight) {
        super(eye, center, up, near, far);
        d_worldHeight = worldHeight;
    }

    public double getWorldHeight() {
        return d_worldHeight;
    }

    @Override
    public void zoom(double factor) {
        super.zoom(factor);
        d_worldHeight /= factor;
    }

    @Override
    public double getViewHeight() {
        return d_worldHeight;
    }

    @Override
    public Camera createCopyCam() {
        return new OrthoCamera(d_eye, d_center, d_up, d_near, d_far, d_worldHeight);
    }

    @Override
    protected double fitDistance(double r, int width, int height) {
        double aspect = width > 0 && height > 0 ? (double) width / height : 1;
        d_worldHeight = 2 * r * Math.max(1, 1 / aspect);
        return 2 * r;
    }

    @Override
    public void getPickRay(double x, double y, int w, int h, Point3d begin, Vector3d dir) {
        Vector3d[] b = basis();
        double aspect = w > 0 && h > 0 ? (double) w / h : 1;
        double nx = w > 0 ? 2 * x / w - 1 : 0, ny = h > 0 ? 1 - 2 * y / h : 0;
        double half = d_worldHeight / 2;
        begin.set(d_eye);
        begin.scaleAdd(nx * half * aspect, b[1], begin);
        begin.scaleAdd(ny * half, b[2], begin);
        dir.set(b[0]);
    }

    @Override
    public void apply(CameraRecord rec) {
        super.apply(rec);
        if (rec.frustum instanceof FrustumRecord) d_worldHeight = ((FrustumRecord) rec.frustum).worldHeight;
    }

    @Override
    public CameraRecord capture() {
        CameraRecord rec = super.capture();
        FrustumRecord f = new FrustumRecord();
        f.worldHeight = d_worldHeight;
        rec.frustum = f;
        return rec;
    }
}
