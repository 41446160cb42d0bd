package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/** Context menu Set Z: moves the selected rooms up or down so that their lowest point is at the height given. */
public class SetZAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SetZAction(),
			Intl.intl("Set &Z...,-,Move the selected rooms to a height"), UIHook.AWT);

	@Override
	protected boolean canRun(MerlinData data) {
		return !editable(data).isEmpty();
	}

	/** The selected rooms that may be edited. */
	static List<EgressRoom> editable(MerlinData data) {
		List<EgressRoom> rooms = new ArrayList<>();
		for (EgressRoom r : data.selection.getDeepSelected(EgressRoom.class)) {
			if (r.getModificationsAllowed()) {
				rooms.add(r);
			}
		}
		return rooms;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String s = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Z (m):"),
				String.valueOf(data.floors.getActive().getWorkingZ().getValueNoUnit()));
		if (s == null) {
			return;
		}
		try {
			setZ(data, Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Enter a number."));
		}
	}

	/** Moves every selected room so that its lowest point is at z (metres), with undo. */
	public static void setZ(MerlinData data, double z) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Set Z"));
			for (EgressRoom r : editable(data)) {
				AABox b = r.getModel().getBoundingBox(new AABox());
				double dz = z - b.getMinZ();
				Undo.insertUndoEntry_restore(data, r);
				r.setModel(transform(r.getModel(), p -> new Point3d(p.x, p.y, p.z + dz)));
			}
			Undo.updateTopology(data);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	/** A new model with the faces of m, each point moved by f. */
	public static Model transform(Model m, UnaryOperator<Point3d> f) {
		Model out = new Model();
		for (Face face : m.getFaces()) {
			Point3d[][] loops = face.getLoops();
			for (Point3d[] loop : loops) {
				for (int i = 0; i < loop.length; ++i) {
					loop[i] = f.apply(loop[i]);
				}
			}
			out.addFace(loops, face.groups);
		}
		return out;
	}
}
