/*
 * A door segment held as copies of its two end points, with its width, midpoint, direction,
 * resizing about the midpoint, point-to-segment distance and bounding box.
 */
package merlin.data.egress.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/** The geometry of a door: the segment of floor boundary it spans. */
public class DoorGeom implements Serializable {
	static final long serialVersionUID = 1L;
	public final Point3d p1;
	public final Point3d p2;

	public DoorGeom(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}
	public boolean isValid() {
		// Summing the six coordinates catches any NaN or infinity in one test; the segment must
		// also be longer than 1e-6.
		return Double.isFinite(p1.x + p1.y + p1.z + p2.x + p2.y + p2.z) && p1.distance(p2) > 1e-6;
	}
	public double getWidth() {return p1.distance(p2);}
	public Point3d getMidPoint() {return new Point3d((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);}
	/** the unit vector from p1 to p2 */
	public Vector3d getDir() {
		final Vector3d d = new Vector3d();
		d.sub(p2, p1);
		if (d.length() > 0) d.normalize();
		return d;
	}
	/** the same door with another width, about the same midpoint */
	public DoorGeom withWidth(double width) {
		final Point3d m = getMidPoint();
		final Vector3d d = getDir();
		// A zero-length door has no direction, so it is widened along +x; midpoint (1,0,0) with
		// width 2 gives (0,0,0)-(2,0,0).
		if (d.length() == 0) d.set(1, 0, 0);
		d.scale(width / 2);
		final Point3d a = new Point3d(m), b = new Point3d(m);
		a.sub(d);
		b.add(d);
		return new DoorGeom(a, b);
	}
	/** the distance from p to the segment */
	public double distance(Point3d p) {
		final Vector3d d = new Vector3d(), w = new Vector3d();
		d.sub(p2, p1);
		w.sub(p, p1);
		final double len2 = d.lengthSquared();
		// t is the projection onto the segment clamped to [0,1], so points past an end measure to
		// that end: p1=(0,0,0), p2=(2,0,0), p=(3,1,0) gives t=1 and distance about 1.414.
		final double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, w.dot(d) / len2));
		final Point3d q = new Point3d(p1);
		q.scaleAdd(t, d, p1);
		return q.distance(p);
	}
	public AABox getBounds() {
		return new AABox(new Point3d(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.min(p1.z, p2.z)),
			new Point3d(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), Math.max(p1.z, p2.z)));
	}
	@Override
	public boolean equals(Object o) {return o instanceof DoorGeom && ((DoorGeom) o).p1.equals(p1) && ((DoorGeom) o).p2.equals(p2);}
	@Override
	public int hashCode() {return p1.hashCode() * 31 + p2.hashCode();}
}
