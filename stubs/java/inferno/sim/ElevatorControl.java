/* Stand-in for the simulator engine (inferno.sim): the elevators and their links. */
package inferno.sim;

import inferno.data2.Elevator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ElevatorControl {
	private final List<Elevator> d_elevators = new ArrayList<>();
	private final List<Set<Elevator>> d_links = new ArrayList<>();

	public void addElevator(Elevator e) { d_elevators.add(e); }
	public void linkElevators(List<Elevator> l) { d_links.add(new LinkedHashSet<>(l)); }
	public List<Elevator> getElevators() { return d_elevators; }
	public Collection<Set<Elevator>> getLinkedElevators() { return d_links; }
}
