package merlin.legacy.v0029.data.egress.geom;

/** The state a script gave a component before 0030. */
public enum EgressState {
	OPEN, CLOSED
}
