package merlin.manip;

import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;

/** Moves the selection by an offset (from two clicked points, or typed in), or copies it by multiples of the offset. */
public class TranslateManip extends ATransformManip {
    private final Vector3d d_offset = new Vector3d();
    private boolean d_copy;
    private int d_copies = 1;

    public Vector3d getOffset() {
        return new Vector3d(d_offset);
    }

    public void setOffset(Vector3d v) {
        d_offset.set(v);
        changed(null);
    }

    public boolean isCopy() {
        return d_copy;
    }

    /** Copy (true) or move (false). */
    public void setCopy(boolean copy) {
        d_copy = copy;
        changed(null);
    }

    /** The number of copies made in copy mode. */
    public int getCopyCount() {
        return d_copies;
    }

    public void setCopyCount(int n) {
        d_copies = n;
        changed(null);
    }

    @Override
    protected int getCopies() {
        return d_copy ? d_copies : 0;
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
        return d_copy ? Intl.intl("Copy Objects") : Intl.intl("Move Objects");
    }
}
