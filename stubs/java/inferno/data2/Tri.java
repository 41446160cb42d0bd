/* Stand-in for the simulator engine (inferno.data2): a navigation mesh triangle. */
package inferno.data2;

import javax.vecmath.Point3d;

public class Tri implements IIdentifiable {
	public enum Terrain {
		OPEN, STAIR, RAMP;

		public boolean isOpen() { return this == OPEN; }
		public boolean isStair() { return this == STAIR; }
		public boolean isRamp() { return this == RAMP; }
	}

	public final ANode node;
	public final Terrain terrain;
	public final Vertex[] v;
	public final int id;
	/** edges[i] joins v[i] and v[(i+1)%3] */
	public final WingedEdge[] edges = new WingedEdge[3];

	public Tri(ANode node, Terrain terrain, Vertex[] v, int id) {
		this.node = node;
		this.terrain = terrain;
		this.v = v;
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	public Point3d getCentroid() {
		Point3d c = new Point3d(v[0].p);
		c.add(v[1].p);
		c.add(v[2].p);
		c.scale(1.0 / 3);
		return c;
	}

	public double getArea() {
		double ax = v[1].p.x - v[0].p.x, ay = v[1].p.y - v[0].p.y, bx = v[2].p.x - v[0].p.x, by = v[2].p.y - v[0].p.y;
		return Math.abs(ax * by - ay * bx) / 2;
	}

	/** true if p lies inside the triangle seen from above (within eps) */
	public boolean containsXY(Point3d p, double eps) {
		double d1 = side(v[0].p, v[1].p, p), d2 = side(v[1].p, v[2].p, p), d3 = side(v[2].p, v[0].p, p);
		boolean neg = d1 < -eps || d2 < -eps || d3 < -eps, pos = d1 > eps || d2 > eps || d3 > eps;
		return !(neg && pos);
	}

	private static double side(Point3d a, Point3d b, Point3d p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** height of the triangle's plane at p.x,p.y */
	public double zAt(Point3d p) {
		Point3d a = v[0].p, b = v[1].p, c = v[2].p;
		double det = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
		if (Math.abs(det) < 1e-12)
			return (a.z + b.z + c.z) / 3;
		double u = ((p.x - a.x) * (c.y - a.y) - (c.x - a.x) * (p.y - a.y)) / det;
		double w = ((b.x - a.x) * (p.y - a.y) - (p.x - a.x) * (b.y - a.y)) / det;
		return a.z + u * (b.z - a.z) + w * (c.z - a.z);
	}
}
