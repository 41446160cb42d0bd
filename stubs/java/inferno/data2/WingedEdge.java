/* Stand-in for the simulator engine (inferno.data2): a mesh edge with the triangles on its two sides. */
package inferno.data2;

public class WingedEdge {
	public static class Base {
		public final Vertex n1, n2;

		public Base(Vertex n1, Vertex n2) {
			this.n1 = n1;
			this.n2 = n2;
		}
	}

	public final Base base;
	public EdgeData data = new EdgeData(EdgeData.PLAIN, null);
	public Tri t1, t2;

	public WingedEdge(Vertex n1, Vertex n2) {
		base = new Base(n1, n2);
	}

	/** the node on side 1, other than the door the edge belongs to */
	public ANode getNode1() {
		return t1 == null || t1.node == data.node ? null : t1.node;
	}

	public ANode getNode2() {
		return t2 == null || t2.node == data.node ? null : t2.node;
	}

	public Tri other(Tri t) {
		return t == t1 ? t2 : t1;
	}

	public boolean isPassable() {
		return t1 != null && t2 != null && data.type != EdgeData.BOUNDARY;
	}
}
