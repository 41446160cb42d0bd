/*
 * Treats a stair as a corridor whose rise comes from its tread shape. Setting either tread
 * property recomputes the rise from the corridor length and the rise-to-run ratio.
 */
package merlin.data.egress.geom;

import java.util.Set;

import merlin.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** A stair: a corridor whose slope comes from its treads. */
public class EgressStair extends EgressCorridor {
	static final long serialVersionUID = 1L;
	public static final IPropertySet.Prop<UnitDouble> TREAD_RISE = new IPropertySet.Prop<>("EgressStair.TREAD_RISE", SIUS.newud(0.1778, 0));
	public static final IPropertySet.Prop<UnitDouble> TREAD_RUN = new IPropertySet.Prop<>("EgressStair.TREAD_RUN", SIUS.newud(0.2794, 0));
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressCorridor.PROP_TYPES, TREAD_RISE, TREAD_RUN);

	public EgressStair(String name, DoorGeom bottom, DoorGeom top) {super(name, bottom, top);}

	public UnitDouble getTreadRise() {return get(TREAD_RISE);}
	public UnitDouble getTreadRun() {return get(TREAD_RUN);}
	public Geom getStairGeom() {return getCorridorGeom();}

	@Override
	public Set<Object> getPropTypes(int scope) {return PROP_TYPES;}
	@Override
	public <T> void setProperty(Object key, T val) {
		// The super call must come first so that the getters read the new value.
		super.setProperty(key, val);
		if (key == TREAD_RISE || key == TREAD_RUN) {
			final double run = getTreadRun().getValue(SIUS.unit(0));
			// With the defaults (0.1778 over 0.2794, a ratio of about 0.636), a length of 10 gives
			// a rise of about 6.36. A run of zero or less leaves the rise unchanged.
			if (run > 0) setRise(getLength() * getTreadRise().getValue(SIUS.unit(0)) / run);
		}
	}
}
