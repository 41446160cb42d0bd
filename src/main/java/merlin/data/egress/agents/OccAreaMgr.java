package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The list of named occupant load factors kept by old models. */
public class OccAreaMgr implements Serializable {
	static final long serialVersionUID = 1L;
	private final ArrayList<OccArea> d_areas = new ArrayList<>();
	public List<OccArea> getAreas() {return d_areas;}
}
