/* Stand-in for the simulator engine (inferno.sim): a vehicle (wheelchair, bed ...) body shape. */
package inferno.sim;

import java.util.List;
import javax.vecmath.Point3d;

public class VehicleBody {
	public enum AnimType { NORMAL, WHEELCHAIR, BED }

	public final Point3d origin;
	private final Point3d[] d_pts;
	public final double height;
	private final List<Point3d> d_attach;
	public final AnimType animType;
	public final Point3d occAvatarOffset;
	public final String avatar;

	public VehicleBody(Point3d origin, Point3d[] pts, double height, List<Point3d> attach, AnimType animType, Point3d occAvatarOffset, String avatar) {
		this.origin = origin;
		d_pts = pts;
		this.height = height;
		d_attach = attach;
		this.animType = animType;
		this.occAvatarOffset = occAvatarOffset;
		this.avatar = avatar;
	}

	/** the largest horizontal distance from the pivot to a body point */
	public static double computeRadius(Point3d pivot, Point3d[] pts) {
		double r = 0;
		for (Point3d p : pts)
			r = Math.max(r, Math.hypot(p.x - pivot.x, p.y - pivot.y));
		return r;
	}

	public Point3d[] getStaticInnerPoints() { return d_pts; }
	public List<Point3d> getStaticAttachedAgentsPositions() { return d_attach; }
	public double getRadius() { return computeRadius(new Point3d(), d_pts); }
}
