package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import thunderheadeng.geometry.AABox;

/**
 * Model > Add Occupants: places the number of occupants the user gives at random points in each selected room,
 * with the first profile and behavior.
 */
public class AddOccupants extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new AddOccupants(),
			Intl.intl("Add &Occupants...,-,Add occupants to the selected rooms"), UIHook.AWT);

	/** Distance kept from walls, about a shoulder width's half (m). */
	private static final double WALL_GAP = 0.25;

	@Override
	protected boolean canRun(MerlinData data) {
		return !rooms(data).isEmpty();
	}

	static List<IEgressOccupiable> rooms(MerlinData data) {
		List<IEgressOccupiable> rooms = new ArrayList<>();
		for (IEgressOccupiable r : data.selection.getDeepSelected(IEgressOccupiable.class)) {
			if (r.getOccupantsAllowed()) {
				rooms.add(r);
			}
		}
		return rooms;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String s = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Number of occupants per room:"), "10");
		if (s == null) {
			return;
		}
		try {
			add(data, Integer.parseInt(s.trim()), new Random());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Enter a whole number."));
		}
	}

	/** Adds count occupants to each selected room, with undo; returns them. */
	public static List<EgressAgent> add(MerlinData data, int count, Random rand) {
		List<EgressAgent> agents = new ArrayList<>();
		data.beginWrite();
		try {
			OccProfile prof = data.profiles.flatten(OccProfile.class).iterator().next();
			Behavior beh = data.behaviors.flatten(Behavior.class).iterator().next();
			for (IEgressOccupiable r : rooms(data)) {
				for (int i = 0; i < count; ++i) {
					Point3d p = randomPoint(r, rand);
					if (p != null) {
						agents.add(new EgressAgent(data.occNameGen.getCurrentName(), p, prof, beh));
						data.occNameGen.nextName();
					}
				}
			}
			Undo.begin(Intl.intl("Add Occupants"));
			AddObject.add(data, data.agents, data.agents.size(), agents);
			Undo.end(data);
			data.selection.set(agents);
		} finally {
			data.endWrite();
		}
		return agents;
	}

	/** A random point of the room's floor, away from its walls; null if none was found. */
	public static Point3d randomPoint(IEgressOccupiable room, Random rand) {
		AABox b = ((AEgressComp) room).getBounds();
		List<List<Point3d>> loops = RoomUtil.getLoops(room);
		for (int tries = 0; tries < 1000; ++tries) {
			Point3d p = new Point3d(b.getMinX() + rand.nextDouble() * (b.getMaxX() - b.getMinX()),
					b.getMinY() + rand.nextDouble() * (b.getMaxY() - b.getMinY()), b.getMinZ());
			if (RoomUtil.inside(loops, p) && RoomUtil.distanceToBoundary(loops, p) >= WALL_GAP) {
				return p;
			}
		}
		return null;
	}
}
