package merlin.legacy.v0015.data;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.DoorGeom;

/** A stair of files 0009 to 0014 (merlin.data.EgressStair): name and edges; read back as a current stair. */
public class EgressStair implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String d_name;
	private Point3d d_bottom1, d_bottom2, d_top1, d_top2;

	protected Object readResolve() {
		return new merlin.data.egress.geom.EgressStair(d_name, new DoorGeom(d_bottom1, d_bottom2), new DoorGeom(d_top1, d_top2));
	}
}
