package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind Circle. */
public class Circle extends AOutlinedShape {
	private static final long serialVersionUID = 1L;
}
