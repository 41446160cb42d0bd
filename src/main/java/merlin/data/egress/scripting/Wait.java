/*
 * Holds how long occupants wait in place, as a curve so the time can be distributed. The default
 * is a constant zero seconds.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import org.jscience.physics.units.SI;

import merlin.Intl;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/** Wait in place for a (distributed) time. */
public class Wait extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	/**
	 * Zero seconds by default, so a Wait that keeps the default releases occupants at once.
	 */
	public static final IPropertySet.Prop<ICurve> TIME = new IPropertySet.Prop<>("Wait.TIME", new ConstantCurve(new UnitDouble(0, SI.SECOND)));
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TIME);

	public Wait(ICurve time) {
		super(Intl.intl("Wait"));
		set(TIME, time);
	}
	public ICurve getWaitTime() {return get(TIME);}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
