package merlin.legacy.v0009;

import java.io.Serializable;
import java.util.Collections;

import merlin.data.egress.geom.IEgressOccupiable;

/** Where an occupant stood in files before 0009 (its room); read back as a current location. */
public class OccLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object d_room;

	protected Object readResolve() {
		return new merlin.data.egress.agents.OccLocation(
				d_room instanceof IEgressOccupiable ? (IEgressOccupiable) d_room : null, false, false, Collections.emptyList());
	}
}
