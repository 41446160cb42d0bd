/*
 * Turns two clicked corners into a rectangular blockage inside the room under the rectangle's
 * centre. The ClickFunc collects two points and calls add. add drops flat rectangles, then runs an
 * AMerlinOp under the write lock and one undo step. That op finds the first matching room, records
 * it for undo and adds the blockage to it.
 */
package merlin.mv.tools;

import java.util.List;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;
import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Adds a blockage: click two opposite corners; it goes into the room under its centre. */
public class NewBlockageTool extends CursorTool {
    private final MerlinData d_data;

    public NewBlockageTool(ModelView view, MerlinData data) {
        super(view, new ClickFunc(2) {
            @Override
            protected void done(CursorTool tool, List<Point3d> pts) {
                ((NewBlockageTool) tool).add(pts.get(0), pts.get(1));
            }
        });
        d_data = data;
    }

    private void add(Point3d a, Point3d b) {
        // A rectangle with no width or no height is ignored. Example: corners (0,0) and (0,3) give
        // width 0, so add returns.
        if (Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6)
            return;
        UIHook.run(getAttachedComponent(), "NewBlockageTool", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                // The centre takes a's z, which is what ties the blockage to a storey below.
                Point3d c = new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, a.z);
                data.beginWrite();
                Undo.begin(Intl.intl("Add Blockage"));
                try {
                    for (EgressRoom rm : data.allObjs(EgressRoom.class)) {
                        AABox box = rm.getBounds();
                        // A room matches when the centre lies within its x and y bounds and within
                        // 0.5 of the bottom of its bounds. A room on another storey with the same
                        // footprint is therefore skipped.
                        if (c.x < box.getMinX() || c.x > box.getMaxX() || c.y < box.getMinY() || c.y > box.getMaxY()
                                || Math.abs(c.z - box.getMinZ()) > 0.5)
                            continue;
                        // The room's state is recorded before addBlockage changes it, so undo can
                        // restore it.
                        Undo.insertUndoEntry_restore(data, rm);
                        rm.addBlockage(new EgressBlockage(Intl.intl("Blockage"), RoomUtil.newPolygonModel(RectBuilder.corners(a, b))));
                        // Only the first matching room gets the blockage, even where rooms
                        // overlap.
                        break;
                    }
                } finally {
                    // The undo step is closed before the write lock is released, and both happen
                    // even if adding throws.
                    Undo.end(data);
                    data.endWrite();
                }
            }
        }, 0);
    }
}
