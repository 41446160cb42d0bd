package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind PlanarGeom. */
public abstract class PlanarGeom extends AGeom {
	private static final long serialVersionUID = 1L;
}
