/*
 * Holds the IWaitUntilSrc that decides when occupants move on.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import org.jscience.physics.units.SI;

import merlin.Intl;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;

/** Wait in place until a time given by the source. */
public class WaitUntil extends ABehaviorAction {
	static final long serialVersionUID = 1L;
	/**
	 * The default is a single release time, a constant of zero seconds.
	 */
	public static final IPropertySet.Prop<IWaitUntilSrc> TIME_SOURCE = new IPropertySet.Prop<>("WaitUntil.TIME_SOURCE",
		new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(new UnitDouble(0, SI.SECOND))));
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TIME_SOURCE);

	public WaitUntil(IWaitUntilSrc src) {
		super(Intl.intl("Wait Until"));
		set(TIME_SOURCE, src);
	}
	public IWaitUntilSrc getSource() {return get(TIME_SOURCE);}
	@Override
	protected Set<Object> propTypes() {return PROP_TYPES;}
}
