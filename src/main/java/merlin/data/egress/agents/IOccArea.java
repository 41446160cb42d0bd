package merlin.data.egress.agents;

import thunderheadeng.units.UnitDouble;

/** An occupant count given as floor area per person. */
public interface IOccArea extends IOccCount {
	/** the floor area per person */
	UnitDouble getArea();
}
