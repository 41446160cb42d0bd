/*
 * Splits each selected modifiable room into its connected parts. Faces are grouped with a
 * union–find over shared corner points. The group holding the room's first face stays in the
 * original room, and each other group becomes a new room, inserted right after the original in the
 * same parent. All rooms are handled under one write lock and one undo step, followed by a
 * topology update.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ASelectionOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/** Model > Separate: splits each selected room into one room per set of faces that touch one another. */
public class SeparateGeom extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(),
			Intl.intl("&Separate,-,Separate the selected rooms into their unconnected parts"));

	@Override
	protected boolean canRun(MerlinData data) {
		for (EgressRoom r : data.selection.getSelected(EgressRoom.class)) {
			if (r.getModificationsAllowed() && r.getModel().getFaces().size() > 1) {
				return true;
			}
		}
		return false;
	}

	/** The faces of m grouped by shared corners. */
	static List<List<Face>> parts(Model m) {
		List<Face> faces = m.getFaces();
		int[] comp = new int[faces.size()];
		for (int i = 0; i < comp.length; ++i) {
			comp[i] = i;
		}
		Map<String, Integer> owner = new HashMap<>();
		for (int i = 0; i < faces.size(); ++i) {
			for (Point3d[] loop : faces.get(i).getLoops()) {
				for (Point3d p : loop) {
					// Corners are keyed by coordinates rounded to millionths; e.g. (1.0000001, 2,
					// 3) and (1, 2, 3) both give 1000000,2000000,3000000 and so count as the same
					// point.
					String k = Math.round(p.x * 1e6) + "," + Math.round(p.y * 1e6) + "," + Math.round(p.z * 1e6);
					// The first face to touch a corner owns it; each later face touching it is
					// joined to that owner's group.
					Integer j = owner.putIfAbsent(k, i);
					if (j != null) {
						comp[find(comp, i)] = find(comp, j);
					}
				}
			}
		}
		// Faces are visited in ascending order, so groups keep the order of their first face, and
		// the group holding face 0 comes first.
		Map<Integer, List<Face>> groups = new java.util.LinkedHashMap<>();
		for (int i = 0; i < faces.size(); ++i) {
			groups.computeIfAbsent(find(comp, i), k -> new ArrayList<>()).add(faces.get(i));
		}
		return new ArrayList<>(groups.values());
	}

	private static int find(int[] comp, int i) {
		while (comp[i] != i) {
			// Path halving: each visited entry is pointed at its grandparent, which keeps later
			// lookups short.
			i = comp[i] = comp[comp[i]];
		}
		return i;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Separate"));
			for (EgressRoom r : ASelectionOp.selected(data, EgressRoom.class)) {
				List<List<Face>> parts = parts(r.getModel());
				// Rooms that cannot change, or that are a single part, are left untouched.
				if (!r.getModificationsAllowed() || parts.size() < 2) {
					continue;
				}
				Composite<?> parent = (Composite<?>) data.hierarchy.getParent(r);
				List<EgressRoom> added = new ArrayList<>();
				for (int i = 1; i < parts.size(); ++i) {
					// New rooms are named after the original plus their part index, e.g. "Lobby
					// 1", "Lobby 2".
					added.add(new EgressRoom(r.getName() + " " + i, r.cleanup(model(parts.get(i))), 0));
				}
				// Recorded before the model is replaced, so undo restores the whole room.
				Undo.insertUndoEntry_restore(data, r);
				r.setModel(r.cleanup(model(parts.get(0))));
				// Inserted just after the original, so the parts sit next to it.
				AddObject.add(data, parent, parent.indexOf(r) + 1, added);
			}
			Undo.updateTopology(data);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	private static Model model(List<Face> faces) {
		Model m = new Model();
		for (Face f : faces) {
			m.addFace(f.getLoops(), f.groups);
		}
		return m;
	}
}
