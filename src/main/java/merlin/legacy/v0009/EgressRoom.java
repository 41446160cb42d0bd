package merlin.legacy.v0009;

import merlin.data.egress.geom.IEgressComp;
import thunderheadeng.geometry.nmt.Model;

/** A room of files before 0009: a name and its floor model. */
public class EgressRoom extends AEgressComp {
	private static final long serialVersionUID = 1L;

	private Model d_model;

	@Override
	public IEgressComp fromLegacy() {
		return new merlin.data.egress.geom.EgressRoom(d_name, d_model, 0);
	}
}
