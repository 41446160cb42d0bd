package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** Choosing the group of a floor that new components go into. */
public class SetWorkingGroup {

	/** Makes group (the floor itself or one of its groups) the working group of floor, with undo. */
	public static void setWorkingGroup(MerlinData data, Floor floor, GeomComposite<?> group) {
		Undo.insertUndoEntry_restore(data, floor);
		floor.setWorkingGeomGroup(group);
	}
}
