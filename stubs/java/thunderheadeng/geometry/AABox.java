/* Stand-in for the maker's thunderheadeng.geometry library: an axis-aligned box. */
package thunderheadeng.geometry;

import java.io.Serializable;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.search.ITest;

public class AABox implements Serializable, ITest {
	private static final long serialVersionUID = 1L;
	private double d_x0 = Double.MAX_VALUE, d_y0 = Double.MAX_VALUE, d_z0 = Double.MAX_VALUE;
	private double d_x1 = -Double.MAX_VALUE, d_y1 = -Double.MAX_VALUE, d_z1 = -Double.MAX_VALUE;

	/** an empty (invalid) box */
	public AABox() {
	}

	public AABox(AABox b) {
		set(b.d_x0, b.d_y0, b.d_z0, b.d_x1, b.d_y1, b.d_z1);
	}

	public AABox(double x0, double y0, double z0, double x1, double y1, double z1) {
		set(x0, y0, z0, x1, y1, z1);
	}

	public AABox(Point3d a, Point3d b) {
		add(a);
		add(b);
	}

	public boolean isValid() { return d_x0 <= d_x1 && d_y0 <= d_y1 && d_z0 <= d_z1; }

	public void set(double x0, double y0, double z0, double x1, double y1, double z1) {
		d_x0 = x0; d_y0 = y0; d_z0 = z0; d_x1 = x1; d_y1 = y1; d_z1 = z1;
	}

	public AABox add(Point3d p) {
		d_x0 = Math.min(d_x0, p.x); d_y0 = Math.min(d_y0, p.y); d_z0 = Math.min(d_z0, p.z);
		d_x1 = Math.max(d_x1, p.x); d_y1 = Math.max(d_y1, p.y); d_z1 = Math.max(d_z1, p.z);
		return this;
	}

	public AABox add(AABox b) {
		if (b.isValid()) {
			add(b.getMin());
			add(b.getMax());
		}
		return this;
	}

	public double getMinX() { return d_x0; }
	public double getMinY() { return d_y0; }
	public double getMinZ() { return d_z0; }
	public double getMaxX() { return d_x1; }
	public double getMaxY() { return d_y1; }
	public double getMaxZ() { return d_z1; }
	public double getWidth() { return d_x1 - d_x0; }
	public double getDepth() { return d_y1 - d_y0; }
	public double getHeight() { return d_z1 - d_z0; }
	public Point3d getMin() { return new Point3d(d_x0, d_y0, d_z0); }
	public Point3d getMax() { return new Point3d(d_x1, d_y1, d_z1); }

	public Point3d getCenter() {
		return new Point3d((d_x0 + d_x1) / 2, (d_y0 + d_y1) / 2, (d_z0 + d_z1) / 2);
	}

	public boolean contains(Point3d p, double eps) {
		return p.x >= d_x0 - eps && p.x <= d_x1 + eps && p.y >= d_y0 - eps && p.y <= d_y1 + eps && p.z >= d_z0 - eps && p.z <= d_z1 + eps;
	}

	public boolean intersects(AABox b, double eps) {
		return b.d_x0 <= d_x1 + eps && b.d_x1 >= d_x0 - eps && b.d_y0 <= d_y1 + eps && b.d_y1 >= d_y0 - eps && b.d_z0 <= d_z1 + eps
				&& b.d_z1 >= d_z0 - eps;
	}

	@Override
	public boolean test(AABox bounds) {
		return intersects(bounds, 0);
	}

	/** the box's faces as loops of four corners; a flat box gives one face per flat side, a line or point none */
	public Point3d[][] getFaces() {
		double[] x = { d_x0, d_x1 }, y = { d_y0, d_y1 }, z = { d_z0, d_z1 };
		java.util.List<Point3d[]> l = new java.util.ArrayList<>();
		for (int k = 0; k < 2; k++) {
			if (getWidth() > 0 && getDepth() > 0 && (k == 0 || getHeight() > 0))
				l.add(new Point3d[] { new Point3d(x[0], y[0], z[k]), new Point3d(x[1], y[0], z[k]), new Point3d(x[1], y[1], z[k]), new Point3d(x[0], y[1], z[k]) });
			if (getWidth() > 0 && getHeight() > 0 && (k == 0 || getDepth() > 0))
				l.add(new Point3d[] { new Point3d(x[0], y[k], z[0]), new Point3d(x[1], y[k], z[0]), new Point3d(x[1], y[k], z[1]), new Point3d(x[0], y[k], z[1]) });
			if (getDepth() > 0 && getHeight() > 0 && (k == 0 || getWidth() > 0))
				l.add(new Point3d[] { new Point3d(x[k], y[0], z[0]), new Point3d(x[k], y[1], z[0]), new Point3d(x[k], y[1], z[1]), new Point3d(x[k], y[0], z[1]) });
		}
		return l.toArray(new Point3d[0][]);
	}

	@Override
	public String toString() {
		return "AABox[" + getMin() + " - " + getMax() + "]";
	}
}
