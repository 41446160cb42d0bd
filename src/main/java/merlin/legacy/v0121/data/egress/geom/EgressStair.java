package merlin.legacy.v0121.data.egress.geom;

/** A stair of files before 0122; read back as a current stair with the same name and edges. */
public class EgressStair extends EgressCorridor {
	private static final long serialVersionUID = 1L;

	@Override
	protected Object readResolve() {
		return new merlin.data.egress.geom.EgressStair(getName(), bottom(), top());
	}
}
