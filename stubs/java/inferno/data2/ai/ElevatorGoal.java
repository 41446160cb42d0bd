/* Stand-in for the simulator engine (inferno.data2.ai): go to an elevator. */
package inferno.data2.ai;

import inferno.data2.Elevator;
import inferno.sim.KB;
import java.util.List;

public class ElevatorGoal implements IGoal {
	private final boolean d_any;
	private final List<Elevator> d_elevators;

	public ElevatorGoal(KB kb, boolean any, List<Elevator> elevators) {
		d_any = any;
		d_elevators = elevators;
	}

	public boolean useAnyElevator() { return d_any; }
	public List<Elevator> getElevators() { return d_elevators; }
}
