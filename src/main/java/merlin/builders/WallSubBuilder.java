/*
 * Builds a thick wall from two clicked points on the working plane and cuts it out of the rooms it
 * crosses. makeGeom turns the two points into a four-corner outline offset by half the thickness
 * on each side. build turns that outline into closed segments, splits every touched room that may
 * be modified along them, and drops the pieces whose corner mean lies inside the outline. The
 * whole change runs under the model's write lock as one undo step.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.gui.guiResponder;

/**
 * A thick wall from two clicked points: the rooms it crosses are split along the wall's outline
 * and the pieces inside the wall are removed, as one undo step.
 */
public class WallSubBuilder extends PlanarGeomBuilder implements PlanarGeomBuilder.IGeomBuilder {
    private final guiResponder d_responder;
    /**
     * Full wall width: each side of the clicked line is offset by half of it.
     */
    private double d_thickness = 0.2;

    public WallSubBuilder(MerlinData data, guiResponder responder, WorkingPlane plane) {
        super(data, plane, null);
        // The builder is its own geometry builder, so the base class calls build on this object
        // once the shape is done.
        d_geomBuilder = this;
        d_responder = responder;
    }

    public double getThickness() {
        return d_thickness;
    }

    public void setThickness(double t) {
        d_thickness = t;
        changed(null);
    }

    @Override
    public boolean isClosedShape() {
        return false;
    }

    @Override
    protected boolean isComplete() {
        return d_points.size() >= 2;
    }

    @Override
    protected int getMinPoints() {
        return 2;
    }

    @Override
    protected IGeom makeGeom() {
        Point3d a = d_points.get(0), b = d_points.get(1);
        double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
        // Two points closer than 1e-6 give no outline, which also keeps the normal below from
        // dividing by zero.
        if (len < 1e-6)
            return null;
        // Half-thickness normal to the clicked line; for a=(0,0), b=(4,0), thickness 0.2: dx=4,
        // dy=0, len=4, so nx=0, ny=0.1 and the corners are (0,0.1), (0,-0.1), (4,-0.1), (4,0.1).
        double nx = -dy / len * d_thickness / 2, ny = dx / len * d_thickness / 2;
        return new PolyLine(shape(new Point3d[] { new Point3d(a.x + nx, a.y + ny, a.z), new Point3d(a.x - nx, a.y - ny, a.z),
                new Point3d(b.x - nx, b.y - ny, b.z), new Point3d(b.x + nx, b.y + ny, b.z) }));
    }

    @Override
    public void build(MerlinData data, PlanarGeomBuilder builder, IGeom geom) {
        Point3d[] c = getLastShape();
        List<LineSeg> segs = new ArrayList<>();
        // The modulo joins the last corner back to the first, closing the outline.
        for (int i = 0; i < c.length; i++)
            segs.add(new LineSeg(c[i], c[(i + 1) % c.length]));
        data.beginWrite();
        Undo.begin(Intl.intl("Add Thick Wall"));
        try {
            // Iterates over a copy because rooms are removed from and added to the model inside
            // the loop.
            for (EgressRoom rm : new ArrayList<>(data.allObjs(EgressRoom.class))) {
                if (!rm.getModificationsAllowed() || !merlin.mv.tools.ThinWallTool.touches(rm.getBounds(), segs))
                    continue;
                // Saves the room's state before addBoundary so the split can be undone.
                Undo.insertUndoEntry_restore(data, rm);
                List<EgressRoom> split = rm.addBoundary(segs, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
                List<EgressRoom> keep = new ArrayList<>();
                for (EgressRoom r : split)
                    if (!AgentRectDropper.inside(java.util.Collections.singletonList(java.util.Arrays.asList(c)), centroid(r)))
                        keep.add(r);
                // A room is replaced only if it was split or a piece fell inside the wall;
                // otherwise it stays as it was.
                if (split.size() > 1 || keep.size() < split.size()) {
                    Composite<?> parent = (Composite<?>) data.hierarchy.getParent(rm);
                    Undo.insertUndoEntry_add(data, rm);
                    parent.remove(rm);
                    Undo.insertUndoEntry_delete(data, parent, keep);
                    RoomUtil.assignSeparatedProps(keep, data.roomNameGen);
                    parent.addAll(keep);
                }
            }
            // Connections are recomputed inside the same undo step, after all rooms have changed.
            Undo.updateTopology(data);
        } finally {
            // The finally closes the undo step and releases the write lock even if a split throws.
            Undo.end(data);
            data.endWrite();
        }
    }

    /** The mean of a room's outer loop corners. */
    private static Point3d centroid(EgressRoom r) {
        // Uses the first loop and the plain mean of its corners, not an area-weighted centroid.
        List<Point3d> loop = RoomUtil.getLoops(r).get(0);
        Point3d c = new Point3d();
        for (Point3d p : loop)
            c.add(p);
        c.scale(1.0 / loop.size());
        return c;
    }
}
