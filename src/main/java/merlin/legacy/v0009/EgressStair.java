package merlin.legacy.v0009;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.IEgressComp;

/** A stair of files before 0009: its bottom and top edges. */
public class EgressStair extends AEgressComp {
	private static final long serialVersionUID = 1L;

	private Point3d d_bottom1, d_bottom2, d_top1, d_top2;

	@Override
	public IEgressComp fromLegacy() {
		return new merlin.data.egress.geom.EgressStair(d_name, new DoorGeom(d_bottom1, d_bottom2), new DoorGeom(d_top1, d_top2));
	}
}
