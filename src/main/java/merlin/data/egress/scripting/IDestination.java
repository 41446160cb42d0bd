package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/** Where a behaviour action sends occupants. */
public interface IDestination {
	/** the components occupants end up in (where the next action starts) */
	Collection<IEgressComp> getExitComponents();
	/** null if the destination can be reached from the start component, else why not */
	IUnreachable getUnreachable(IEgressComp start);
}
