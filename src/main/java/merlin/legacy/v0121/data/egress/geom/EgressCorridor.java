package merlin.legacy.v0121.data.egress.geom;

import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.DoorGeom;

/** A corridor of files before 0122: name and end edges; read back as a current corridor. */
public class EgressCorridor extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	/** the edges, as a pair (bottom, top) or as separate fields */
	protected Object d_geom, d_bottom, d_top;

	/** The door at one end of a corridor before 0122: the room it opened into. */
	public static class DoorInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		Object d_room;
	}

	protected DoorGeom bottom() {
		if (d_geom instanceof merlin.data.egress.geom.EgressCorridor.Geom)
			return ((merlin.data.egress.geom.EgressCorridor.Geom) d_geom).bottom;
		return d_bottom instanceof DoorGeom ? (DoorGeom) d_bottom : null;
	}

	protected DoorGeom top() {
		if (d_geom instanceof merlin.data.egress.geom.EgressCorridor.Geom)
			return ((merlin.data.egress.geom.EgressCorridor.Geom) d_geom).top;
		return d_top instanceof DoorGeom ? (DoorGeom) d_top : null;
	}

	protected Object readResolve() {
		return new merlin.data.egress.geom.EgressCorridor(getName(), bottom(), top());
	}
}
