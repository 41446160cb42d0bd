package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import thunderheadeng.units.UnitDouble;

/** Door helpers: flow rates from the simulation parameters, constant state variants. */
public class DoorUtil {
	/** the flow limit a door without its own setting gets from the simulation parameters */
	public static IEgressFlowrate getFlowrate(SimParams sp, UnitDouble width) {
		if (!sp.useDoorQueues) return IEgressFlowrate.FROM_DENSITY;
		return new IEgressFlowrate.Limited(getFlowrate(sp.specificFlowrateMax, sp.doorBoundaryLayer, width));
	}
	/** the specific flow over the whole width that gives the given specific flow over the width less the boundary layers */
	public static UnitDouble getFlowrate(UnitDouble specificFlow, UnitDouble boundaryLayer, UnitDouble width) {
		final double w = width.getValue(width.getUnit());
		if (w <= 0) return specificFlow.scale(0);
		final double usable = Math.max(0, w - 2 * boundaryLayer.getValue(width.getUnit()));
		return specificFlow.scale(usable / w);
	}
	/** a variant that keeps the given value for all time */
	public static <T> IVariant<T> constVariant(T val) {return new DiscreteVariant<>(val);}
}
