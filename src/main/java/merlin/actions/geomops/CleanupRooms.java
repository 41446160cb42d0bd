/*
 * Repairs the selected rooms, including those found by a deep search of the selection, by
 * replacing each room's model with a cleaned-up copy. All of it runs under one write lock and one
 * undo step, rooms that disallow modification are skipped, and topology is recomputed once after
 * all rooms.
 */
package merlin.actions.geomops;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ASelectionOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/** Context menu Clean Up Rooms: repairs the geometry of the selected rooms (face orientation). */
public class CleanupRooms extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(),
			Intl.intl("Clean &Up Rooms,-,Repair the geometry of the selected rooms"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Clean Up Rooms"));
			for (EgressRoom r : data.selection.getDeepSelected(EgressRoom.class)) {
				if (r.getModificationsAllowed()) {
					// Records the room before setModel, so undo can bring back its old geometry.
					Undo.insertUndoEntry_restore(data, r);
					// cleanup is given a fresh copy from MergeGeom.copy rather than the room's own
					// model.
					r.setModel(r.cleanup(MergeGeom.copy(r.getModel())));
				}
			}
			data.updateTopology();
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
