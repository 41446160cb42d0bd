/* Stand-in for the simulator engine (inferno.data2): the one-way direction of a door. */
package inferno.data2;

public enum DoorDir {
	POSITIVE, NEGATIVE
}
