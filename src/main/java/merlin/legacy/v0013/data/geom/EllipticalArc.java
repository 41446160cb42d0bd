package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind EllipticalArc. */
public class EllipticalArc extends PlanarGeom {
	private static final long serialVersionUID = 1L;
}
