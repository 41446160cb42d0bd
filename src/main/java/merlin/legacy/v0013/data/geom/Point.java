package merlin.legacy.v0013.data.geom;

/** Pre-0013 geometry kind Point. */
public class Point extends AGeom {
	private static final long serialVersionUID = 1L;
}
