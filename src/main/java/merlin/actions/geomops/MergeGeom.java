/*
 * Merges the selected modifiable rooms into the first of them. The faces of all rooms are copied
 * into one new model, which is cleaned up and set on the kept room. The other rooms, and the doors
 * that join only merged rooms, are deleted. Everything runs under the write lock as one undo step,
 * and the kept room then becomes the selection; copy is also used by CleanupRooms.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ASelectionOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Model > Merge: joins the selected rooms into the first of them. */
public class MergeGeom extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(),
			Intl.intl("&Merge,-,Merge the selected rooms into one room"));

	@Override
	protected boolean canRun(MerlinData data) {
		return rooms(data).size() > 1;
	}

	/**
	 * Keeps selection order, which decides the kept room; rooms that disallow modification are
	 * dropped, so canRun needs two modifiable rooms.
	 */
	private static List<EgressRoom> rooms(MerlinData data) {
		List<EgressRoom> rooms = new ArrayList<>();
		for (EgressRoom r : data.selection.getSelected(EgressRoom.class)) {
			if (r.getModificationsAllowed()) {
				rooms.add(r);
			}
		}
		return rooms;
	}

	/** A new model with the faces of m. */
	static Model copy(Model m) {
		return addFaces(new Model(), m);
	}

	static Model addFaces(Model to, Model from) {
		for (Face f : from.getFaces()) {
			to.addFace(f.getLoops(), f.groups);
		}
		return to;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		merge(data);
	}

	/** Merges the selected rooms, with undo; returns the merged room or null. */
	public static EgressRoom merge(MerlinData data) {
		data.beginWrite();
		try {
			List<EgressRoom> rooms = rooms(data);
			// Checked again because merge is public and can be called without canRun.
			if (rooms.size() < 2) {
				return null;
			}
			EgressRoom keep = rooms.get(0);
			Model m = copy(keep.getModel());
			// An identity set, so a door listed by two merged rooms is queued for deletion once.
			LinkedIdentityHashSet<IMerlinObj> del = new LinkedIdentityHashSet<>();
			for (EgressRoom r : rooms.subList(1, rooms.size())) {
				addFaces(m, r.getModel());
				del.add(r);
				for (IEgressConnector c : r.getDoors()) {
					// A door goes only if every component it connects is being merged; e.g.
					// merging A, B and C removes a B–C door but keeps a door from B to an
					// unselected room.
					if (c instanceof EgressDoor && rooms.containsAll(Arrays.asList(c.getConnectedComps()))) {
						del.add(c);
					}
				}
			}
			// Undo starts only after gathering, which changes nothing in the model.
			Undo.begin(Intl.intl("Merge"));
			Undo.insertUndoEntry_restore(data, keep);
			keep.setModel(keep.cleanup(m));
			Delete.deleteAll(data, del);
			Undo.end(data);
			data.selection.set(Collections.singletonList(keep));
			return keep;
		} finally {
			data.endWrite();
		}
	}
}
