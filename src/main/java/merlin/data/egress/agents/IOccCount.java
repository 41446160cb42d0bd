package merlin.data.egress.agents;

import java.io.Serializable;

/** A number of occupants: fixed, or from a floor area per person. */
public interface IOccCount extends Serializable {}
