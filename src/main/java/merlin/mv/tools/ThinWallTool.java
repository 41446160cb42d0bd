/*
 * Adds a thin wall from two clicked points by passing it as one segment to splitRooms. splitRooms
 * is static, so other code can call it with any list of segments. Under one write lock and one
 * undo step, it adds the segments as boundaries to each modifiable room whose bounds touch them. A
 * room that splits into several pieces is replaced in its parent by those pieces, after they are
 * given properties from roomNameGen.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Adds a thin wall: click its two ends; each room it crosses gets the wall as a boundary (and may split). */
public class ThinWallTool extends CursorTool {
    private final MerlinData d_data;

    public ThinWallTool(ModelView view, MerlinData data) {
        super(view, new ClickFunc(2) {
            @Override
            protected void done(CursorTool tool, List<Point3d> pts) {
                ((ThinWallTool) tool).addWall(pts.get(0), pts.get(1));
            }
        });
        d_data = data;
    }

    private void addWall(Point3d p1, Point3d p2) {
        // Clicking the same point twice makes no wall.
        if (p1.distance(p2) < 1e-6)
            return;
        UIHook.run(getAttachedComponent(), "ThinWallTool", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                splitRooms(data, Collections.singletonList(new LineSeg(p1, p2)), Intl.intl("Add Thin Wall"));
            }
        }, 0);
    }

    /** Whether the box (grown a little, any height near it) meets the box of the segments. */
    public static boolean touches(AABox b, List<LineSeg> segs) {
        AABox s = new AABox();
        for (LineSeg l : segs)
            l.getBoundingBox(s);
        double e = 1e-3;
        // Overlap test with a 1e-3 slack in x and y and 0.5 in z. Null or invalid room bounds
        // never touch. Example: a room spanning x 0..5 touches a segment starting at x 5.0005,
        // because 5.0005 <= 5.001.
        return b != null && b.isValid() && s.getMinX() <= b.getMaxX() + e && s.getMaxX() >= b.getMinX() - e
                && s.getMinY() <= b.getMaxY() + e && s.getMaxY() >= b.getMinY() - e
                && s.getMinZ() <= b.getMaxZ() + 0.5 && s.getMaxZ() >= b.getMinZ() - 0.5;
    }

    /** Adds the segments as boundaries to every room, replacing split rooms by their pieces, as one undo step. */
    static void splitRooms(MerlinData data, List<LineSeg> segs, String undoName) {
        data.beginWrite();
        Undo.begin(undoName);
        try {
            // Iterates over a copy, so removing a room and adding its pieces inside the loop does
            // not change the list being walked. The new pieces are not visited again in this pass.
            for (EgressRoom rm : new ArrayList<>(data.allObjs(EgressRoom.class))) {
                // Rooms that do not allow modification are left alone.
                if (!rm.getModificationsAllowed() || !touches(rm.getBounds(), segs))
                    continue;
                // The room's state is recorded before addBoundary changes it.
                Undo.insertUndoEntry_restore(data, rm);
                // The edge error set in preferences is the tolerance addBoundary works with.
                List<EgressRoom> split = rm.addBoundary(segs, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
                // A single result means the room only gained boundaries and stays where it is.
                if (split.size() > 1) {
                    Composite<?> parent = (Composite<?>) data.hierarchy.getParent(rm);
                    // The undo entries go in before the changes they belong to: one for removing
                    // the room, one for the pieces added to the same parent.
                    Undo.insertUndoEntry_add(data, rm);
                    parent.remove(rm);
                    Undo.insertUndoEntry_delete(data, parent, split);
                    RoomUtil.assignSeparatedProps(split, data.roomNameGen);
                    parent.addAll(split);
                }
            }
        } finally {
            // The undo step is closed before the write lock is released, and both happen even on
            // failure.
            Undo.end(data);
            data.endWrite();
        }
    }
}
