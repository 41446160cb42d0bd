package merlin.manip;

import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;

/** Moves the selection by an offset (from two clicked points, or typed in). */
public class TranslateManip extends ATransformManip {
    private final Vector3d d_offset = new Vector3d();

    public Vector3d getOffset() {
        return new Vector3d(d_offset);
    }

    public void setOffset(Vector3d v) {
        d_offset.set(v);
        changed(null);
    }

    @Override
    protected int getPointCount() {
        return 2;
    }

    @Override
    protected void setFromPoints(List<Point3d> pts) {
        d_offset.sub(pts.get(1), pts.get(0));
    }

    @Override
    public Matrix4d getTransform() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(d_offset);
        return m;
    }

    @Override
    protected String getUndoName() {
        return Intl.intl("Move Objects");
    }
}
