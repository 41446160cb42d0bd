/*
 * Bundles elevators into a group composite that admits only Elevator members and can't create
 * subgroups, because newGroup returns null. The group also carries its own enabled flag:
 * setEnabled stores it and fires an ENABLED change event.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import thunderheadeng.util.TypeFilter;

/** Elevators that answer calls together. */
public class ElevatorGroup extends GeomComposite<Elevator> {
	static final long serialVersionUID = 1L;
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class);
	private boolean d_enabled = true;
	public ElevatorGroup(String name) {super(name);}
	public boolean isEnabled() {return d_enabled;}
	public void setEnabled(boolean e) {
		d_enabled = e;
		changedEvt(merlin.data.MerlinData.ENABLED);
	}
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return null;}
	@Override
	public String getNewGroupName() {return Intl.intl("Elevator Group");}
}
