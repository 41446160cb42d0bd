/*
 * Ties a door to an elevator by its place in the model tree. getElevator searches the active
 * model's elevators composite for the door's parent and returns null when no model is active or
 * that parent isn't an Elevator.
 */
package merlin.data.egress.elevators;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;

/** The door between an elevator level and the room outside it. */
public class ElevatorDoor extends EgressDoor implements IElevatorComp {
	static final long serialVersionUID = 1L;
	public ElevatorDoor(String name, IEgressOccupiable room1, IEgressOccupiable room2, DoorGeom geom) {super(name, true, room1, room2, geom);}
	@Override
	public Elevator getElevator() {
		final MerlinData d = MerlinData.getActive();
		final Object p = d == null ? null : Composite.findParent(d.elevators, this);
		return p instanceof Elevator ? (Elevator) p : null;
	}
}
