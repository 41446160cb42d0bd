/* Stand-in for the maker's thunderheadeng.geometry library: the part of a 3D curve between two parameters. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class TrimmedCurve3D implements IParametric3D, Serializable {
	private static final long serialVersionUID = 1L;
	public final IParametric3D curve;
	public final double t0, t1;

	public TrimmedCurve3D(IParametric3D curve, double t0, double t1) {
		this.curve = curve;
		this.t0 = t0;
		this.t1 = t1;
	}

	@Override
	public Point3d get(double t) {
		return curve.get(t0 + t * (t1 - t0));
	}
}
