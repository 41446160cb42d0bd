/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import thunderheadeng.geometry.AABox;

/** A camera: eye, centre (reference point) and up vector, with a clip range. Computes view and pick rays. */
public abstract class Camera {
    protected final Point3d d_eye = new Point3d();
    protected final Point3d d_center = new Point3d();
    protected final Vector3d d_up = new Vector3d();
    protected double d_near;
    protected double d_far;
    protected double d_zoom = 1;

    protected Camera(Point3d eye, Point3d center, Vector3d up, double near, double far) {
        d_eye.set(eye);
        d_center.set(center);
        d_up.set(up);
        d_near = near;
        d_far = far;
    }

    public abstract Camera createCopyCam();

    public Point3d getEye() { return new Point3d(d_eye); }
    public Point3d getCenter() { return new Point3d(d_center); }
    public Vector3d getUp() { return new Vector3d(d_up); }
    public double getNear() { return d_near; }
    public double getFar() { return d_far; }

    public void set(Point3d eye, Point3d center, Vector3d up) {
        d_eye.set(eye);
        d_center.set(center);
        d_up.set(up);
    }

    /** Unit vector from the eye towards the centre. */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        v.sub(d_center, d_eye);
        if (v.lengthSquared() > 0) v.normalize();
        return v;
    }

    /** Right and true-up unit vectors of the view. */
    protected Vector3d[] basis() {
        Vector3d f = getViewVector();
        Vector3d r = new Vector3d();
        r.cross(f, d_up);
        if (r.lengthSquared() == 0) r.set(1, 0, 0);
        r.normalize();
        Vector3d u = new Vector3d();
        u.cross(r, f);
        u.normalize();
        return new Vector3d[] { f, r, u };
    }

    /** Makes an empty or flat box usable for a reset: at least minSize on each side. */
    public void ensureValidForReset(AABox box, double minSize) {
        if (!box.isValid()) {
            box.set(-minSize / 2, -minSize / 2, -minSize / 2, minSize / 2, minSize / 2, minSize / 2);
            return;
        }
        double[] min = { box.getMinX(), box.getMinY(), box.getMinZ() };
        double[] max = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
        double size = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        if (size < minSize) {
            double grow = (minSize - size) / 2;
            box.set(min[0] - grow, min[1] - grow, min[2] - grow, max[0] + grow, max[1] + grow, max[2] + grow);
        }
    }

    protected static Point3d center(AABox b) {
        return new Point3d((b.getMinX() + b.getMaxX()) / 2, (b.getMinY() + b.getMaxY()) / 2, (b.getMinZ() + b.getMaxZ()) / 2);
    }

    protected static double radius(AABox b) {
        double dx = b.getMaxX() - b.getMinX(), dy = b.getMaxY() - b.getMinY(), dz = b.getMaxZ() - b.getMinZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
    }

    /** Looks along view with the given up so that the whole box is seen. */
    public void reset(Vector3d view, Vector3d up, AABox box, int width, int height) {
        Vector3d v = new Vector3d(view);
        v.normalize();
        d_up.set(up);
        place(v, box, width, height);
    }

    /** Keeps the view direction and moves back so that the whole box is seen. */
    public void fillView(AABox box, int width, int height) {
        place(getViewVector(), box, width, height);
    }

    private void place(Vector3d view, AABox box, int width, int height) {
        Point3d c = center(box);
        double r = Math.max(radius(box), 1e-3);
        double dist = fitDistance(r, width, height);
        d_center.set(c);
        d_eye.scaleAdd(-dist, view, c);
        d_far = Math.max(d_far, dist + 2 * r);
    }

    /** Distance of the eye from the centre that shows a sphere of radius r; sets the zoom. */
    protected abstract double fitDistance(double r, int width, int height);

    /** The pick ray through pixel (x, y) of a w x h view: begin point and unit direction. */
    public abstract void getPickRay(double x, double y, int w, int h, Point3d begin, Vector3d dir);

    public void apply(CameraRecord rec) {
        d_eye.set(rec.loc);
        d_center.set(rec.ref);
        d_up.set(rec.up);
        d_zoom = rec.zoom;
        d_near = rec.near;
        d_far = rec.far;
    }

    public CameraRecord capture() {
        CameraRecord rec = new CameraRecord();
        rec.loc.set(d_eye);
        rec.ref.set(d_center);
        rec.up.set(d_up);
        rec.zoom = d_zoom;
        rec.zoomLoc.set(0, 0); // zoom about the view centre
        rec.near = d_near;
        rec.far = d_far;
        return rec;
    }

    /** Turns the eye about the centre: yaw about the up vector, pitch about the right vector (radians). */
    public void orbit(double yaw, double pitch) {
        Vector3d[] b = basis();
        Vector3d off = new Vector3d();
        off.sub(d_eye, d_center);
        off = rotate(off, d_up, yaw);
        off = rotate(off, b[1], pitch);
        d_eye.add(d_center, off);
    }

    private static Vector3d rotate(Vector3d v, Vector3d axis, double a) {
        javax.vecmath.AxisAngle4d aa = new javax.vecmath.AxisAngle4d(axis, a);
        javax.vecmath.Matrix3d m = new javax.vecmath.Matrix3d();
        m.set(aa);
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    /** Moves eye and centre across the view by the given model distances. */
    public void pan(double right, double upward) {
        Vector3d[] b = basis();
        Vector3d d = new Vector3d();
        d.scaleAdd(right, b[1], d);
        d.scaleAdd(upward, b[2], d);
        d_eye.add(d);
        d_center.add(d);
    }

    /** Moves the eye towards the centre (factor > 1 comes closer). */
    public void zoom(double factor) {
        Vector3d off = new Vector3d();
        off.sub(d_eye, d_center);
        off.scale(1 / factor);
        d_eye.add(d_center, off);
        d_zoom *= factor;
    }

    /** The height of the view at the centre, in model units (for panning by pixels). */
    public abstract double getViewHeight();

    /** Distance from the eye to the centre. */
    public double getDistance() {
        return d_eye.distance(d_center);
    }
}
