package merlin.data.egress;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/**
 * A floor: the group of egress components (rooms, doors, stairs...) that lie at one level, with its working
 * height and the z range shown when the floor is active. One of its groups is the working group that new
 * components go into.
 */
public class Floor extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;
	/** z filter value meaning "at this floor's working z" */
	public static final UnitDouble CURR_FLOOR = SIUS.newud(Double.NEGATIVE_INFINITY, 0);
	/** z filter value meaning "up to the next floor's working z" */
	public static final UnitDouble NEXT_FLOOR = SIUS.newud(Double.POSITIVE_INFINITY, 0);
	public static final IPropertySet.Prop<UnitDouble> WORKING_Z = new IPropertySet.Prop<>("Floor.WORKING_Z", SIUS.newud(0, 0));
	public static final IPropertySet.Prop<UnitDouble> ZMIN_FILTER = new IPropertySet.Prop<>("Floor.ZMIN_FILTER", CURR_FLOOR);
	public static final IPropertySet.Prop<UnitDouble> ZMAX_FILTER = new IPropertySet.Prop<>("Floor.ZMAX_FILTER", NEXT_FLOOR);
	/** event key: the working group of a floor changed */
	public static final Object WORKING_GROUP_CHANGED = "Floor.WORKING_GROUP_CHANGED";
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES, WORKING_Z, ZMIN_FILTER, ZMAX_FILTER);
	private static final Predicate<ICompElement> s_filter = e -> !(e instanceof Floor);

	private UnitDouble d_workingZ;
	private UnitDouble d_zMin = CURR_FLOOR;
	private UnitDouble d_zMax = NEXT_FLOOR;
	private GeomComposite<?> d_workingGroup;

	public Floor(String name) {this(name, WORKING_Z.defVal);}
	public Floor(String name, UnitDouble workingZ) {
		super(name);
		d_workingZ = workingZ;
	}

	public UnitDouble getWorkingZ() {return d_workingZ;}
	public void setWorkingZ(UnitDouble z) {
		d_workingZ = z;
		changedEvt(WORKING_Z);
	}
	public UnitDouble getZMinFilter() {return d_zMin;}
	public UnitDouble getZMaxFilter() {return d_zMax;}

	/** the group new components are added to: this floor or one of its groups */
	public GeomComposite<?> getWorkingGeomGroup() {
		return d_workingGroup == null || !containsDeep(d_workingGroup) ? this : d_workingGroup;
	}
	public void setWorkingGeomGroup(GeomComposite<?> group) {
		d_workingGroup = group == this ? null : group;
		changedEvt(WORKING_GROUP_CHANGED);
	}

	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(String name) {return new GeomComposite<ICompElement>(name);}
	@Override
	public String getNewGroupName() {return Intl.intl("Group");}
	@Override
	public Set<Object> getPropTypes(int flags) {return PROP_TYPES;}
	@Override
	public Object getProperty(Object key) {
		if (key == WORKING_Z) return d_workingZ;
		if (key == ZMIN_FILTER) return d_zMin;
		if (key == ZMAX_FILTER) return d_zMax;
		return super.getProperty(key);
	}
	@Override
	public <T> void setProperty(Object key, T val) {
		if (key == WORKING_Z) setWorkingZ((UnitDouble) val);
		else if (key == ZMIN_FILTER) {d_zMin = (UnitDouble) val; changedEvt(key);}
		else if (key == ZMAX_FILTER) {d_zMax = (UnitDouble) val; changedEvt(key);}
		else super.setProperty(key, val);
	}
	@Override
	public void restoreFrom(Object o) {
		if (!(o instanceof Floor)) return;
		final Floor f = (Floor) o;
		pauseUpdates();
		super.restoreFrom(o);
		d_workingZ = f.d_workingZ;
		d_zMin = f.d_zMin;
		d_zMax = f.d_zMax;
		d_workingGroup = f.d_workingGroup;
		resumeUpdates();
	}
}
