/*
 * Holds the floor-sorting options (auto select, auto create and the minimum distance for creating
 * a floor) in a PropertySet that keeps only non-default values; getRestoreObj and restoreFrom give
 * an undo snapshot by cloning that set.
 */
package merlin.data.egress;

import java.io.Serializable;

import merlin.data.AMerlinObj;
import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Options for sorting new components onto floors and creating floors automatically. */
public class FloorSort extends AMerlinObj implements Serializable, merlin.data.IRestorable {
	static final long serialVersionUID = 1L;
	/**
	 * A separate Prop type, so get and set accept only keys declared as FloorSort.Prop.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> {
		public Prop(String key, T def) {super(key, def);}
	}
	public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<>("FloorSort.AUTO_SELECT_FLOOR", Boolean.TRUE);
	public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<>("FloorSort.AUTO_CREATE_FLOOR", Boolean.TRUE);
	public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<>("FloorSort.MIN_AUTO_FLOOR_DIST", SIUS.newud(2.0, 0));

	private PropertySet d_props = new PropertySet();

	public <T> T get(Prop<T> prop) {return d_props.get(prop);}
	public <T> void set(Prop<T> prop, T val) {
		// A value equal to the default is dropped rather than stored.
		d_props.setIfNotDefault(prop, val);
		changedEvt(prop);
	}
	@Override
	public Object getRestoreObj() {
		FloorSort c = new FloorSort();
		c.d_props = d_props.clone();
		return c;
	}
	@Override
	public void restoreFrom(Object o) {
		// Cloned again so the snapshot can be restored more than once.
		d_props = ((FloorSort) o).d_props.clone();
		changedEvt();
	}
}
