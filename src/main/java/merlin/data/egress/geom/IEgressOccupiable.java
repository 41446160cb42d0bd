package merlin.data.egress.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.scripting.GotoWaypoint;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.IPropertySet;

/** A component occupants can stand in: a room, stair or ramp. */
public interface IEgressOccupiable extends IEgressComp {
	IPropertySet.Prop<Set<String>> TAGS = new IPropertySet.Prop<>("IEgressOccupiable.TAGS", java.util.Collections.emptySet());
	IPropertySet.Prop<SpeedModifier> SPEED_MODIFIER = new IPropertySet.Prop<>("IEgressOccupiable.SPEED_MODIFIER", SpeedModifier.DEFAULT);
	/** read-only key: the floor area (UnitDouble) */
	Object AREA = new ICompElement.Key("AREA");
	/** read-only key: the number of occupants inside (Integer) */
	Object OCC_COUNT = new ICompElement.Key("OCC_COUNT");

	Model getModel();
	boolean getOccupantsAllowed();
	Set<String> getTags();
	boolean getCapacityEnabled();
	IOccCount getCapacity();
	/** the occupants placed in this component */
	Collection<EgressAgent> getOccupants();
	/** the waypoint actions that lie in this component */
	Collection<GotoWaypoint> getWaypoints();
}
