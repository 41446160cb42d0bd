package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind ConvexPoly. */
public class ConvexPoly extends AOutlinedShape {
	private static final long serialVersionUID = 1L;
}
