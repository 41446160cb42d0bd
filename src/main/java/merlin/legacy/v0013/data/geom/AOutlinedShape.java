package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind AOutlinedShape. */
public abstract class AOutlinedShape extends PlanarGeom {
	private static final long serialVersionUID = 1L;
}
