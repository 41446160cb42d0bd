package merlin.legacy.v0121.data.egress.elevators;

import merlin.data.egress.geom.DoorGeom;
import merlin.legacy.v0121.data.egress.geom.EgressDoor;

/** An elevator door of files before 0122; read back as a current elevator door. */
public class ElevatorDoor extends EgressDoor {
	private static final long serialVersionUID = 1L;

	@Override
	protected merlin.data.egress.geom.EgressDoor create(DoorGeom geom) {
		return new merlin.data.egress.elevators.ElevatorDoor(getName(), null, null, geom);
	}
}
