/* Stand-in for the simulator engine (inferno.data2.ai): go to a point. */
package inferno.data2.ai;

import inferno.data2.TriPoint;

public class PointGoal implements IGoal {
	public interface IPointSrc {
		TriPoint getTriPoint();
	}

	public final IPointSrc ptSrc;
	public final double radius;

	public PointGoal(TriPoint p, double radius) {
		this.ptSrc = () -> p;
		this.radius = radius;
	}
}
