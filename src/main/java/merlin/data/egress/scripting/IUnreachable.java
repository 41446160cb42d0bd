package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/** A destination that cannot be reached from a starting component. */
public interface IUnreachable {
	/** the error to report against the object (occupant, source, action) that would need to go there */
	SimError getError(IMerlinObj obj);
}
