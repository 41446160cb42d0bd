package merlin.data.egress.scripting;

/** A behaviour action that sends occupants somewhere. */
public interface IDestinationAction extends IBehaviorAction {
	IDestination getDestination();
}
