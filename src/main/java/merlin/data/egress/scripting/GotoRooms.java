package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** Go to one of the given rooms; with the refuge filter, to a refuge area (any refuge if none are given) and stay. */
public class GotoRooms extends ABehaviorAction implements IDestinationAction {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<Set<IEgressOccupiable>> PROP_ROOMS = new IPropertySet.Prop<>("GotoRooms.ROOMS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_ROOMS);

	/** accepts every room */
	public static final class AllRooms implements Predicate<IEgressOccupiable>, Serializable {
		static final long serialVersionUID = 1L;
		public static final AllRooms INSTANCE = new AllRooms();
		private AllRooms() {}
		@Override
		public boolean test(IEgressOccupiable o) {return true;}
		private Object readResolve() throws ObjectStreamException {return INSTANCE;}
	}

	private Predicate<IEgressOccupiable> d_filter;

	/** going to rooms, none chosen yet */
	public GotoRooms() {this(Collections.emptySet(), null);}
	public GotoRooms(Set<? extends IEgressComp> rooms, Predicate<IEgressOccupiable> filter) {
		super(filter instanceof RefugeFilter ? Intl.intl("Goto Refuge Rooms") : Intl.intl("Goto Rooms"));
		d_filter = filter == null ? AllRooms.INSTANCE : filter;
		setRooms(rooms);
	}
	/** the rooms a user may choose from */
	public Predicate<IEgressOccupiable> getFilter() {return d_filter;}
	public void setFilter(Predicate<IEgressOccupiable> filter) {
		d_filter = filter == null ? AllRooms.INSTANCE : filter;
		if (filter instanceof RefugeFilter) setName(Intl.intl("Goto Refuge Rooms"));
	}
	/** true if, with no room chosen, any room the filter accepts will do */
	public static boolean getAnyAllowed(Predicate<IEgressOccupiable> filter) {return filter instanceof RefugeFilter;}
	public boolean getAnyAllowed() {return getAnyAllowed(d_filter);}
	public Set<IEgressOccupiable> getRooms() {return get(PROP_ROOMS);}
	public void setRooms(Set<? extends IEgressComp> rooms) {
		final Set<IEgressOccupiable> s = new LinkedHashSet<>();
		for (IEgressComp c : rooms) if (c instanceof IEgressOccupiable) s.add((IEgressOccupiable) c);
		set(PROP_ROOMS, s);
	}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
	/** occupants stay in a refuge */
	@Override
	public boolean isTerminal() {return d_filter instanceof RefugeFilter;}
	@Override
	public IDestination getDestination() {
		Set<IEgressOccupiable> rooms = getRooms();
		final MerlinData d = MerlinData.getActive();
		if (rooms.isEmpty() && getAnyAllowed() && d != null) rooms = d.floors.flatten(IEgressOccupiable.class, d_filter);
		return new CompDestination(getName(), rooms);
	}
}
