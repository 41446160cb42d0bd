/*
 * A set chooser for Elevator objects titled "Elevators". Unlike the team chooser, it is given null
 * instead of a source collection.
 */
package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

/** Chooses elevators. */
public class ElevatorChooser extends SetChooser<Elevator> {
	public ElevatorChooser(MerlinData md) {
		super(md, Intl.intl("Elevators"), Intl.intl("none"), false, false, null, Elevator.class, null);
	}
}
