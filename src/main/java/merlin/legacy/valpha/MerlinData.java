package merlin.legacy.valpha;

import java.io.Serializable;

import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfileComp;

/** The model of alpha files (version 0): its floors, occupants and profiles are carried over into a current model. */
public class MerlinData implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object floors, agents, profiles;

	protected Object readResolve() {
		merlin.data.MerlinData md = new merlin.data.MerlinData(true);
		if (floors instanceof FloorComposite)
			md.floors = (FloorComposite) floors;
		if (agents instanceof EgressAgentComp)
			md.agents = (EgressAgentComp) agents;
		if (profiles instanceof OccProfileComp)
			md.profiles = (OccProfileComp) profiles;
		return md;
	}
}
