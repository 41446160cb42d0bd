package merlin.io.inferno;

/**
 * What a piece of navigation geometry is. Faces are walkable areas, the others are curves that mark mesh edges.
 * Where geometry overlaps, the lowest priority wins.
 */
public enum InfernoType {
	EXIT_DOOR(false, true, 0),
	INTERNAL_DOOR(false, true, 1),
	BOUNDARY(false, false, 2),
	REMOVABLE(true, false, 3),
	ROOM(true, false, 4),
	CONSTRICTION(false, false, 5);

	public final boolean face;
	public final boolean door;
	public final int priority;

	InfernoType(boolean face, boolean door, int priority) {
		this.face = face;
		this.door = door;
		this.priority = priority;
	}
}
