package merlin.data.egress.geom;

/** The state a connector can be in; open and closed are the two that carry no one-way direction. */
public interface EgressConnectorState {
	EgressDoorDir CONNECTOR_OPEN = EgressDoorDir.ALL;
	EgressDoorDir CONNECTOR_CLOSED = EgressDoorDir.NONE;
}
