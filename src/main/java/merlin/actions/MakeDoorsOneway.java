/*
 * Sets the STATE of every door connected to a selected occupiable room to a one-way constant
 * variant from DoorUtil. The direction is the axis direction from the room's test point to the
 * door's. canRun needs at least one door among those connections. run gathers doors and directions
 * as parallel lists, then changes them as one undo step under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

/** Context menu Make Doors One-Way: the doors of the selected rooms let occupants only leave those rooms. */
public class MakeDoorsOneway extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(),
			Intl.intl("Make Doors One-&Way,-,Allow travel through the doors of the selected rooms only out of the rooms"));

	@Override
	protected boolean canRun(MerlinData data) {
		for (IEgressOccupiable r : data.selection.getSelected(IEgressOccupiable.class)) {
			for (IEgressObj c : r.getConnections()) {
				if (c instanceof EgressDoor) {
					// One door connection is enough to offer the action.
					return true;
				}
			}
		}
		return false;
	}

	/** The axis direction, of the four a one-way door knows, nearest to the way from the room to the door. */
	public static EgressDoorDir outward(IEgressOccupiable room, EgressDoor door) {
		// Only x and y of the A* test points are used; height is ignored.
		Point3d r = room.astarGetTestPoint(), d = door.astarGetTestPoint();
		double dx = d.x - r.x, dy = d.y - r.y;
		// Ties go to the x axis. A room at (0,0) with a door at (3,-3) gives EAST, a door at
		// (0,-2) gives SOUTH, and a door on the room point gives EAST.
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx >= 0 ? EgressDoorDir.EAST : EgressDoorDir.WEST;
		}
		return dy >= 0 ? EgressDoorDir.NORTH : EgressDoorDir.SOUTH;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			List<EgressDoor> doors = new ArrayList<>();
			List<EgressDoorDir> dirs = new ArrayList<>();
			for (IEgressOccupiable r : data.selection.getSelected(IEgressOccupiable.class)) {
				for (IEgressObj c : r.getConnections()) {
					// A door shared by two selected rooms is counted once, taking its direction
					// from the first room visited.
					if (c instanceof EgressDoor && !doors.contains(c)) {
						doors.add((EgressDoor) c);
						dirs.add(outward(r, (EgressDoor) c));
					}
				}
			}
			Undo.begin(Intl.intl("Make Doors One-Way"));
			// Old states are saved before the loop so undo restores them.
			Undo.insertUndoEntry_propRestore(data, doors, IEgressConnector.STATE);
			for (int i = 0; i < doors.size(); ++i) {
				// dirs.get(i) belongs to doors.get(i) because both lists were filled together.
				doors.get(i).setProperty(IEgressConnector.STATE, DoorUtil.constVariant(dirs.get(i)));
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
