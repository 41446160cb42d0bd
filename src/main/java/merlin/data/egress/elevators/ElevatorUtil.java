package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

/** Finds the floors elevator levels stand on. */
public class ElevatorUtil {
	private static final double TOL = 1e-3;

	/** the floor whose working height is the level's height; with closest, the nearest floor at or below it (or the lowest) */
	public static Floor getFloor(MerlinData data, ElevatorRoom room, boolean closest) {
		final double z = room.getBounds().getMinZ();
		Floor best = null;
		double bestZ = Double.NEGATIVE_INFINITY;
		Floor lowest = null;
		for (Floor f : data.floors.getMembers(Floor.class)) {
			final double fz = f.getWorkingZ().getValue(SIUS.unit(0));
			if (Math.abs(fz - z) < TOL) return f;
			if (fz <= z && fz > bestZ) {
				best = f;
				bestZ = fz;
			}
			if (lowest == null || fz < lowest.getWorkingZ().getValue(SIUS.unit(0))) lowest = f;
		}
		return closest ? (best != null ? best : lowest) : null;
	}
	public static Floor getFloor(MerlinData data, ElevatorRoom room) {return getFloor(data, room, false);}
	/** the floor of the room the door joins the level to */
	public static Floor getFloor(MerlinData data, ElevatorRoom room, ElevatorDoor door) {
		final IEgressOccupiable other = door.getRoom1() == room ? door.getRoom2() : door.getRoom1();
		if (other == null) return null;
		for (Floor f : data.floors.getMembers(Floor.class)) if (f.containsDeep(other)) return f;
		return null;
	}
}
