/*
 * Turns clicks near room edges into a stair or ramp corridor; a subclass supplies the corridor
 * object, the name generator and the undo label. Each click is snapped by EdgePick to the nearest
 * room edge within a metre and cut to the current width. In TWO_POINT mode the first end waits in
 * d_first until the second click. In ONE_POINT mode the top end is derived by offsetting the
 * picked end. build then adds the corridor under a write lock as one undo step and advances the
 * name.
 */
package merlin.builders;

import java.util.Collections;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.util.MerlinProps;

/**
 * Makes a stair or ramp from room edges: TWO_POINT takes a point on each of two edges; ONE_POINT
 * takes one point on an edge and runs the given length outward from the room, rising the given height.
 */
public abstract class CorridorBuilder extends MerlinProps implements IPointBuilder {
    public enum Mode { ONE_POINT, TWO_POINT }

    /** How near (metres) a click must be to an edge. */
    private static final double PICK_TOL = 1.0;
    protected final MerlinData d_data;
    protected final Mode d_mode;
    /**
     * Defaults are width 1 m, length 3 m and rise 1.5 m; length and rise are read only in
     * ONE_POINT mode.
     */
    private double d_width = 1.0, d_length = 3.0, d_rise = 1.5;
    private DoorGeom d_first;

    protected CorridorBuilder(MerlinData data, Mode mode) {
        d_data = data;
        d_mode = mode;
    }

    @Override
    public MerlinData getData() {
        return d_data;
    }

    public Mode getMode() {
        return d_mode;
    }

    public double getWidth() { return d_width; }
    public void setWidth(double w) { d_width = w; changed(null); }
    public double getLength() { return d_length; }
    public void setLength(double l) { d_length = l; changed(null); }
    public double getRise() { return d_rise; }
    public void setRise(double r) { d_rise = r; changed(null); }

    /** The first end picked (TWO_POINT), or null. */
    public DoorGeom getFirst() {
        return d_first;
    }

    protected abstract EgressCorridor newCorridor(String name, DoorGeom bottom, DoorGeom top);

    protected abstract INameGenerator getNameGen();

    protected abstract String getUndoName();

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane == null)
            return;
        EdgePick e;
        // The edge search holds only a read lock, released before build takes the write lock, so
        // the model is unlocked between search and add.
        d_data.beginRead();
        try {
            e = EdgePick.find(d_data, onPlane, PICK_TOL);
        } finally {
            d_data.endRead();
        }
        if (e == null)
            return;
        // segment clamps the width to the edge length, so a 1 m corridor on a 0.6 m edge gets 0.6
        // m ends.
        Point3d[] seg = e.segment(d_width);
        DoorGeom end = new DoorGeom(seg[0], seg[1]);
        // The first TWO_POINT click only stores its end and notifies listeners; nothing is built
        // yet.
        if (d_mode == Mode.TWO_POINT && d_first == null) {
            d_first = end;
            changed(null);
            return;
        }
        DoorGeom bottom, top;
        if (d_mode == Mode.TWO_POINT) {
            bottom = d_first;
            top = end;
            // The end with the lower midpoint becomes the bottom, so the two clicks may come in
            // either order.
            if (bottom.getMidPoint().z > top.getMidPoint().z) {
                DoorGeom t = bottom;
                bottom = top;
                top = t;
            }
            // the ends face each other: make p1s lie on one side
            if (bottom.p1.distance(top.p1) > bottom.p1.distance(top.p2))
                top = new DoorGeom(top.p2, top.p1);
        } else {
            // Example: on an edge running along +x, outward is (0,±1,0); scaling by length 3 and
            // then setting z to rise 1.5 gives an offset such as (0,3,1.5), which moves both ends
            // 3 m away from the room and 1.5 m up.
            Vector3d off = e.outward();
            off.scale(d_length);
            off.z = d_rise;
            bottom = end;
            Point3d t1 = new Point3d(seg[0]), t2 = new Point3d(seg[1]);
            t1.add(off);
            t2.add(off);
            top = new DoorGeom(t1, t2);
        }
        // Cleared before build, so if adding throws, the next click still starts a fresh pair.
        d_first = null;
        build(bottom, top);
        changed(null);
    }

    private void build(DoorGeom bottom, DoorGeom top) {
        INameGenerator names = getNameGen();
        d_data.beginWrite();
        try {
            // The undo step opens inside the write lock; the inner finally closes it and advances
            // the name even when adding fails.
            Undo.begin(getUndoName());
            try {
                NewCompUtil.addEgressComps(d_data, true, Collections.singletonList(newCorridor(names.getCurrentName(), bottom, top)));
            } finally {
                Undo.end(d_data);
                names.nextName();
            }
        } finally {
            d_data.endWrite();
        }
    }

    @Override
    public void reset() {
        // Drops a half-picked TWO_POINT end.
        d_first = null;
        changed(null);
    }
}
