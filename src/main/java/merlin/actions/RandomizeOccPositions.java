package merlin.actions;

import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

/** Context menu Randomize Positions: moves each selected occupant to a random point of the room it stands in. */
public class RandomizeOccPositions extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(),
			Intl.intl("Randomi&ze Positions,-,Move the selected occupants to random places in their rooms"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.isDeepEmpty(EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		randomize(data, deepSelected(data, EgressAgent.class), new Random());
	}

	/** Moves the agents that stand in a room, with undo. */
	public static void randomize(MerlinData data, List<EgressAgent> agents, Random rand) {
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("Randomize Positions"));
			for (EgressAgent a : agents) {
				IEgressOccupiable room = a.getRoom();
				Point3d p = room == null ? null : AddOccupants.randomPoint(room, rand);
				if (p != null) {
					Undo.insertUndoEntry_restore(data, a);
					a.setLocation(p);
				}
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
