package merlin.data.egress.geom;

import merlin.data.value.IVariant;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/** A component joining two occupiable components (a door); with one side open it is an exit. */
public interface IEgressConnector extends IEgressComp {
	IPropertySet.Prop<IEgressFlowrate> FLOWRATE = new IPropertySet.Prop<>("IEgressConnector.FLOWRATE", null);
	IPropertySet.Prop<IVariant<EgressDoorDir>> STATE = new IPropertySet.Prop<>("IEgressConnector.STATE", DoorUtil.constVariant(EgressDoorDir.ALL));
	IPropertySet.Prop<EgressDoorDir> TRAVEL_DIR = new IPropertySet.Prop<>("IEgressConnector.TRAVEL_DIR", EgressDoorDir.ALL);

	/** the two sides, either may be null */
	IEgressOccupiable[] getConnectedComps();
	UnitDouble getUDWidth();
	IEgressFlowrate getFlowrate();
	boolean isExit();
}
