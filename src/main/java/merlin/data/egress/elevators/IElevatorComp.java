package merlin.data.egress.elevators;

/** A part of an elevator (a level room or a door); its elevator is the nearest Elevator above it. */
public interface IElevatorComp {
	/**
	 * The Elevator found above this part in the tree.
	 */
	Elevator getElevator();
}
