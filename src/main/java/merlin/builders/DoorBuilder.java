/*
 * Places a door of the current width on the room edge nearest a click and links it to the rooms
 * that touch that edge. It holds the write lock across the edge search, the room search and the
 * add. It keeps no state between clicks, so reset has nothing to drop.
 */
package merlin.builders;

import java.util.Collections;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.util.MerlinProps;

/** Makes a door on the room edge nearest a click, joining the rooms that touch it (one room: an exit). */
public class DoorBuilder extends MerlinProps implements IPointBuilder {
    private static final double PICK_TOL = 1.0;
    private final MerlinData d_data;
    private double d_width = EgressDoor.DEFAULT_WIDTH;

    public DoorBuilder(MerlinData data) {
        d_data = data;
    }

    @Override
    public MerlinData getData() {
        return d_data;
    }

    public double getWidth() {
        return d_width;
    }

    public void setWidth(double w) {
        d_width = w;
        changed(null);
    }

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane == null)
            return;
        // The name is advanced after every attempted add, including one that throws.
        INameGenerator names = d_data.doorNameGen;
        d_data.beginWrite();
        try {
            EdgePick e = EdgePick.find(d_data, onPlane, PICK_TOL);
            // Returning inside the try still releases the lock but skips the changed notification
            // at the end.
            if (e == null)
                return;
            Point3d[] seg = e.segment(d_width);
            DoorGeom geom = new DoorGeom(seg[0], seg[1]);
            // With no touching room, no door is made and the name is not advanced.
            List<IEgressOccupiable> rooms = RoomUtil.findTouching(d_data, geom, null);
            if (rooms.isEmpty())
                return;
            Undo.begin(Intl.intl("New Door"));
            try {
                // The first touching room is one side; a second, if found, is the other, and null
                // there makes the door an exit. Rooms beyond the second are ignored.
                EgressDoor door = new EgressDoor(names.getCurrentName(), false, rooms.get(0), rooms.size() > 1 ? rooms.get(1) : null, geom);
                NewCompUtil.addEgressComps(d_data, true, Collections.singletonList(door));
            } finally {
                Undo.end(d_data);
                names.nextName();
            }
        } finally {
            d_data.endWrite();
        }
        changed(null);
    }

    @Override
    public void reset() {
    }
}
