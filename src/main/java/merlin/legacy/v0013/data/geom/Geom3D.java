package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind Geom3D. */
public abstract class Geom3D extends AGeom {
	private static final long serialVersionUID = 1L;
}
