/*
 * Top-level container for elevators and elevator groups: its filter admits only Elevator and
 * ElevatorGroup members, and any group it creates is an ElevatorGroup with the localised "Elevator
 * Group" name.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import thunderheadeng.util.TypeFilter;

/** The root of the elevators and elevator groups. */
public class ElevatorRoot extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);
	public ElevatorRoot() {this(Intl.intl("Elevators"));}
	public ElevatorRoot(String name) {super(name);}
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return new ElevatorGroup(name);}
	@Override
	public String getNewGroupName() {return Intl.intl("Elevator Group");}
}
