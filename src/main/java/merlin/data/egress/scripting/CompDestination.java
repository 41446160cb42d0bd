/*
 * A destination over a fixed list of components, which are also where occupants end up.
 * getUnreachable returns null when the start component connects to one of them. Otherwise it
 * returns a callback that builds a moderate SimError naming the object and this destination's
 * description.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.MerlinUtil;

/** A destination made of components: reachable when a path of enabled components leads to one of them. */
public class CompDestination implements IDestination {
	private final String d_desc;
	private final Collection<IEgressComp> d_comps;

	public CompDestination(String desc, Collection<? extends IEgressComp> comps) {
		d_desc = desc;
		// The list is copied, so later changes to the caller's collection do not move the
		// destination.
		d_comps = new ArrayList<>(comps);
	}
	@Override
	public Collection<IEgressComp> getExitComponents() {return d_comps;}
	@Override
	public IUnreachable getUnreachable(IEgressComp start) {
		// A null start or an empty component list is always reported as unreachable.
		if (start != null && !d_comps.isEmpty() && MerlinUtil.isConnected(start, d_comps)) return null;
		return obj -> new SimError(SimError.Level.MODERATE,
			String.format(Intl.intl("%1$s cannot reach %2$s."), obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj), d_desc),
			Intl.intl("Check the doors and components on the way, or change the behavior."), obj);
	}
}
