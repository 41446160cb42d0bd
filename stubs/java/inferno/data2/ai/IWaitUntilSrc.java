/* Stand-in for the simulator engine (inferno.data2.ai): the moment a WaitUntilGoal ends. */
package inferno.data2.ai;

import java.util.List;
import java.util.Random;
import thunderheadeng.util.stat.ICurve;

public interface IWaitUntilSrc {
	String getType();

	/** the first moment at or after t (s) */
	double next(double t, Random r);

	public static class SimpleWaitUntilSrc implements IWaitUntilSrc {
		public final ICurve d_waitTime;

		public SimpleWaitUntilSrc(ICurve waitTime) { d_waitTime = waitTime; }

		@Override
		public String getType() { return "simple"; }

		@Override
		public double next(double t, Random r) { return Math.max(t, d_waitTime.getValue(r).getValueNoUnit()); }
	}

	public static class CycledWaitUntilSrc implements IWaitUntilSrc {
		public final ICurve d_initialTime, d_intervalTime;

		public CycledWaitUntilSrc(ICurve initialTime, ICurve intervalTime) {
			d_initialTime = initialTime;
			d_intervalTime = intervalTime;
		}

		@Override
		public String getType() { return "cycled"; }

		@Override
		public double next(double t, Random r) {
			double m = d_initialTime.getValue(r).getValueNoUnit(), dt = d_intervalTime.getValue(r).getValueNoUnit();
			while (m < t && dt > 0)
				m += dt;
			return Math.max(t, m);
		}
	}

	public static class ListedWaitUntilSrc implements IWaitUntilSrc {
		public final List<ICurve> d_goTimes;

		public ListedWaitUntilSrc(List<ICurve> goTimes) { d_goTimes = goTimes; }

		@Override
		public String getType() { return "listed"; }

		@Override
		public double next(double t, Random r) {
			double best = Double.POSITIVE_INFINITY;
			for (ICurve c : d_goTimes) {
				double m = c.getValue(r).getValueNoUnit();
				if (m >= t && m < best)
					best = m;
			}
			return Double.isInfinite(best) ? t : best;
		}
	}
}
