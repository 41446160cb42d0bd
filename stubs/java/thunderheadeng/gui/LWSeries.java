/* Stand-in for the maker's thunderheadeng.gui.LWSeries: a light-weight data series for Graph, whose points
 * are read from suppliers of indices and x/y functions when it is opened. */
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class LWSeries {
	private final Supplier<IntStream> d_idx;
	private final Supplier<IntToDoubleFunction> d_x, d_y;
	private final String d_desc;
	private final Color d_color;
	private final int d_style, d_marker, d_width;
	private double[] d_xs = new double[0], d_ys = new double[0];

	public LWSeries(Supplier<IntStream> idx, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y,
			String desc, Color color, int style, int marker, int width) {
		d_idx = idx;
		d_x = x;
		d_y = y;
		d_desc = desc;
		d_color = color;
		d_style = style;
		d_marker = marker;
		d_width = width;
	}

	/** Reads the points. */
	public void open() {
		IntToDoubleFunction fx = d_x.get(), fy = d_y.get();
		int[] idx = d_idx.get().toArray();
		d_xs = new double[idx.length];
		d_ys = new double[idx.length];
		for (int i = 0; i < idx.length; i++) {
			d_xs[i] = fx.applyAsDouble(idx[i]);
			d_ys[i] = fy.applyAsDouble(idx[i]);
		}
	}

	/** Drops the points. */
	public void close() {
		d_xs = new double[0];
		d_ys = new double[0];
	}

	public int size() {
		return d_xs.length;
	}

	public double getX(int i) {
		return d_xs[i];
	}

	public double getY(int i) {
		return d_ys[i];
	}

	private static double ext(double[] v, boolean min) {
		double r = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		for (double d : v)
			r = min ? Math.min(r, d) : Math.max(r, d);
		return r;
	}

	public double getMinX() {
		return ext(d_xs, true);
	}

	public double getMaxX() {
		return ext(d_xs, false);
	}

	public double getMinY() {
		return ext(d_ys, true);
	}

	public double getMaxY() {
		return ext(d_ys, false);
	}

	public String getDesc() {
		return d_desc;
	}

	public Color getColor() {
		return d_color;
	}

	public int getLineWidth() {
		return Math.max(1, d_width);
	}
}
