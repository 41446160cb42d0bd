package merlin.legacy.v0109.data.material;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.material.TexMappers;

/** The planar texture-coordinate mapper of files before 0110; read back as the current planar mapper. */
public class PlanarCoordMapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private Point3d d_origin;

	protected Object readResolve() {
		return TexMappers.newPlanarCoordMapper(d_origin == null ? new Point3d() : d_origin);
	}
}
