/* Stand-in for the simulator engine (inferno.data2): a piecewise linear function, constant beyond its ends. */
package inferno.data2.value;

import java.util.Arrays;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PiecewiseFunction1d implements IFunction1d {
	public final double[] xs, ys;
	public final boolean extrapolate;

	public PiecewiseFunction1d(double[] xs, double[] ys, boolean extrapolate) {
		this.xs = xs;
		this.ys = ys;
		this.extrapolate = extrapolate;
	}

	@Override
	public double eval(double x) {
		int n = xs.length;
		if (n == 0) return 0;
		if (x <= xs[0]) return ys[0];
		if (x >= xs[n - 1]) return ys[n - 1];
		int i = 1;
		while (xs[i] < x) i++;
		double f = (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
		return ys[i - 1] + f * (ys[i] - ys[i - 1]);
	}

	/** trapezoid sum on the break points inside [a, b] */
	@Override
	public double getAUC(double a, double b) {
		double s = 0, x0 = a;
		for (double x : xs)
			if (x > a && x < b) {
				s += (eval(x0) + eval(x)) / 2 * (x - x0);
				x0 = x;
			}
		return s + (eval(x0) + eval(b)) / 2 * (b - x0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		JSONArray x = new JSONArray(), y = new JSONArray();
		for (double d : xs) x.add(d);
		for (double d : ys) y.add(d);
		o.put("type", "piecewise");
		o.put("x", x);
		o.put("y", y);
		return o;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PiecewiseFunction1d && Arrays.equals(xs, ((PiecewiseFunction1d) o).xs) && Arrays.equals(ys, ((PiecewiseFunction1d) o).ys);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(xs) * 31 + Arrays.hashCode(ys); }
}
