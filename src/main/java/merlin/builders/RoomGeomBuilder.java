/*
 * Turns the last shape finished by a planar builder into a room. A polygon model is built from the
 * recorded shape points and added through NewCompUtil with a topology update. The add happens
 * under a write lock as one undo step, and the room name advances afterwards.
 */
package merlin.builders;

import java.util.Collections;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiResponder;

/** Makes a room from a finished planar shape, as one undo step. */
public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder {
    public enum BooleanOp { ADD }

    private final BooleanOp d_op;
    private final guiResponder d_responder;

    public RoomGeomBuilder(BooleanOp op, guiResponder responder) {
        d_op = op;
        d_responder = responder;
    }

    @Override
    public void build(MerlinData data, PlanarGeomBuilder builder, IGeom geom) {
        Point3d[] pts = builder.getLastShape();
        // The geom argument is not read; the corners come from getLastShape, and fewer than three
        // of them make no room.
        if (pts.length < 3)
            return;
        INameGenerator names = data.roomNameGen;
        data.beginWrite();
        try {
            Undo.begin(Intl.intl("New Room"));
            try {
                EgressRoom room = new EgressRoom(names.getCurrentName(), RoomUtil.newPolygonModel(pts), 0);
                NewCompUtil.addEgressComps(data, true, Collections.singletonList(room));
            } finally {
                Undo.end(data);
                // Advanced in the finally block, so the name moves on even if adding the room
                // fails.
                names.nextName();
            }
        } finally {
            data.endWrite();
        }
    }
}
