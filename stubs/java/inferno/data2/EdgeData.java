/* Stand-in for the simulator engine (inferno.data2): what a mesh edge is: 0 plain, 1 door, 3 exit door, 4 boundary. */
package inferno.data2;

public class EdgeData {
	public static final int PLAIN = 0, DOOR = 1, EXIT = 3, BOUNDARY = 4;
	public int type;
	public ANode node;

	public EdgeData(int type, ANode node) {
		this.type = type;
		this.node = node;
	}

	public boolean isExit() {
		return type == EXIT;
	}
}
