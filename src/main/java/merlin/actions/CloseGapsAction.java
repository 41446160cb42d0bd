/*
 * Context-menu operation, enabled when SetZAction.editable returns more than one room, that asks
 * for a tolerance in metres and snaps room corners together. Rooms are handled in list order. Each
 * room after the first has every vertex moved to the nearest vertex from earlier rooms within the
 * tolerance, and then its own vertices join the anchors. All changes form one undo step, followed
 * by a topology update.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.geometry.nmt.Face;

/** Context menu Close Gaps: moves corners of the selected rooms onto nearby corners of the other selected rooms. */
public class CloseGapsAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(),
			Intl.intl("Close &Gaps...,-,Join the corners of the selected rooms that lie close together"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return SetZAction.editable(data).size() > 1;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String s = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Largest gap to close (m):"), "0.1");
		if (s == null) {
			return;
		}
		try {
			closeGaps(data, Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Enter a number."));
		}
	}

	/** Snaps each corner of a selected room to the nearest corner of an earlier selected room within tol, with undo. */
	public static void closeGaps(MerlinData data, double tol) {
		data.beginWrite();
		try {
			List<EgressRoom> rooms = SetZAction.editable(data);
			List<Point3d> anchors = new ArrayList<>();
			Undo.begin(Intl.intl("Close Gaps"));
			for (EgressRoom r : rooms) {
				if (!anchors.isEmpty()) {
					Undo.insertUndoEntry_restore(data, r);
					// The restore entry is recorded before setModel, and cleanup runs on the
					// snapped model.
					r.setModel(r.cleanup(SetZAction.transform(r.getModel(), p -> {
						Point3d best = p;
						// Starting at tol admits only anchors no farther than tol; d > 0 ignores
						// anchors lying exactly on p. With tol 0.1 and anchors 0.08 and 0.05 away,
						// the one 0.05 away wins.
						double bestD = tol;
						for (Point3d a : anchors) {
							double d = a.distance(p);
							if (d > 0 && d <= bestD) {
								best = a;
								bestD = d;
							}
						}
						// Returns a copy, so the room never shares a Point3d instance with the
						// anchor list.
						return new Point3d(best);
					})));
				}
				// Vertices are collected after snapping, so later rooms snap to the moved
				// positions.
				List<Point3d> own = new ArrayList<>();
				for (Face f : r.getModel().getFaces()) {
					for (Point3d[] loop : f.getLoops()) {
						for (Point3d p : loop) {
							own.add(p);
						}
					}
				}
				anchors.addAll(own);
			}
			Undo.updateTopology(data);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
