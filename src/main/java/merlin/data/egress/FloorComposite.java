package merlin.data.egress;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import thunderheadeng.util.TypeFilter;

/** The root of the floors. One floor is active: new components go onto it and the view shows it. */
public class FloorComposite extends GeomComposite<Floor> {
	static final long serialVersionUID = 1L;
	/** event key: the active floor changed */
	public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Floor.class);
	private Floor d_active;

	public FloorComposite() {this(Intl.intl("Floors"));}
	public FloorComposite(String name) {super(name);}

	/** the active floor; the first floor if none was chosen (a default floor is made if there is none) */
	public Floor getActive() {
		if (d_active != null && contains(d_active)) return d_active;
		for (Floor f : getMembers(Floor.class)) return d_active = f;
		final Floor f = new Floor(Intl.intl("Floor 0.0 m"));
		add(f);
		return d_active = f;
	}
	public void setActive(Floor f) {
		if (d_active == f) return;
		d_active = f;
		changedEvt(ACTIVE_FLOOR_CHANGED);
	}

	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return new Floor(name);}
	@Override
	public String getNewGroupName() {return Intl.intl("Floor");}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof FloorComposite)) return;
		super.restoreFrom(o);
		d_active = ((FloorComposite) o).d_active;
	}
}
