/* Stand-in for the maker's thunderheadeng.gui.Graph: an x-y line chart of LWSeries with title, axis titles,
 * ticks, automatic or fixed ranges and a legend. */
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class Graph extends JComponent {
	private final List<LWSeries> d_series = new ArrayList<>();
	private String d_title = "", d_xTitle = "", d_yTitle = "";
	private boolean d_autoX = true, d_autoY = true, d_legend = false;
	private double d_minX = 0, d_maxX = 1, d_minY = 0, d_maxY = 1;

	public Graph() {
		setPreferredSize(new Dimension(400, 300));
		setBackground(Color.WHITE);
		setOpaque(true);
	}

	public void setTitle(String t) { d_title = t; repaint(); }
	public void setXTitle(String t) { d_xTitle = t; repaint(); }
	public void setYTitle(String t) { d_yTitle = t; repaint(); }
	public void setAutoRangeX(boolean b) { d_autoX = b; repaint(); }
	public void setAutoRangeY(boolean b) { d_autoY = b; repaint(); }
	public void setLegendVisible(boolean b) { d_legend = b; repaint(); }

	public void setRangeX(double min, double max) { d_minX = min; d_maxX = max; d_autoX = false; repaint(); }
	public void setRangeY(double min, double max) { d_minY = min; d_maxY = max; d_autoY = false; repaint(); }

	public void addSeries(LWSeries s) { d_series.add(s); repaint(); }
	public void removeSeries(LWSeries s) { d_series.remove(s); repaint(); }
	public List<LWSeries> getSeries() { return d_series; }

	/** The ranges shown: {minX, maxX, minY, maxY}. */
	public double[] getRanges() {
		double x0 = d_minX, x1 = d_maxX, y0 = d_minY, y1 = d_maxY;
		if (d_autoX || d_autoY) {
			double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY, ay0 = ax0, ay1 = ax1;
			for (LWSeries s : d_series) {
				if (s.size() == 0)
					continue;
				ax0 = Math.min(ax0, s.getMinX()); ax1 = Math.max(ax1, s.getMaxX());
				ay0 = Math.min(ay0, s.getMinY()); ay1 = Math.max(ay1, s.getMaxY());
			}
			if (d_autoX && ax0 <= ax1) { x0 = ax0; x1 = ax1; }
			if (d_autoY && ay0 <= ay1) { y0 = ay0; y1 = ay1 + 0.05 * (ay1 - ay0); }
		}
		if (x1 <= x0) x1 = x0 + 1;
		if (y1 <= y0) y1 = y0 + 1;
		return new double[] { x0, x1, y0, y1 };
	}

	private static double tickStep(double range) {
		double raw = range / 5, mag = Math.pow(10, Math.floor(Math.log10(raw))), n = raw / mag;
		return (n < 1.5 ? 1 : n < 3.5 ? 2 : n < 7.5 ? 5 : 10) * mag;
	}

	private static String fmt(double v) {
		if (Math.abs(v - Math.rint(v)) < 1e-9)
			return Long.toString(Math.round(v));
		return new java.math.BigDecimal(v).round(new java.math.MathContext(3)).stripTrailingZeros().toPlainString();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		FontMetrics fm = g.getFontMetrics();
		int lh = fm.getHeight();
		int left = 50 + lh, right = 15, top = 2 * lh, bottom = 2 * lh + 8;
		int w = getWidth() - left - right, h = getHeight() - top - bottom;
		if (w <= 0 || h <= 0) {
			g.dispose();
			return;
		}
		double[] r = getRanges();
		g.setColor(Color.BLACK);
		g.drawString(d_title, left + (w - fm.stringWidth(d_title)) / 2, lh);
		g.drawRect(left, top, w, h);
		double sx = tickStep(r[1] - r[0]), sy = tickStep(r[3] - r[2]);
		for (double t = Math.ceil(r[0] / sx) * sx; t <= r[1] + 1e-9 * sx; t += sx) {
			int px = left + (int) Math.round((t - r[0]) / (r[1] - r[0]) * w);
			g.drawLine(px, top + h, px, top + h + 4);
			String s = fmt(t);
			g.drawString(s, px - fm.stringWidth(s) / 2, top + h + 4 + fm.getAscent());
		}
		for (double t = Math.ceil(r[2] / sy) * sy; t <= r[3] + 1e-9 * sy; t += sy) {
			int py = top + h - (int) Math.round((t - r[2]) / (r[3] - r[2]) * h);
			g.drawLine(left - 4, py, left, py);
			String s = fmt(t);
			g.drawString(s, left - 6 - fm.stringWidth(s), py + fm.getAscent() / 2);
		}
		g.drawString(d_xTitle, left + (w - fm.stringWidth(d_xTitle)) / 2, getHeight() - 4);
		Graphics2D gy = (Graphics2D) g.create();
		gy.rotate(-Math.PI / 2);
		gy.drawString(d_yTitle, -(top + (h + fm.stringWidth(d_yTitle)) / 2), fm.getAscent());
		gy.dispose();
		Shape clip = g.getClip();
		g.clipRect(left, top, w + 1, h + 1);
		for (LWSeries s : d_series) {
			g.setColor(s.getColor());
			g.setStroke(new BasicStroke(s.getLineWidth()));
			for (int i = 1; i < s.size(); i++) {
				g.drawLine(px(s.getX(i - 1), r, left, w), py(s.getY(i - 1), r, top, h),
						px(s.getX(i), r, left, w), py(s.getY(i), r, top, h));
			}
		}
		g.setClip(clip);
		if (d_legend) {
			int y = top + lh;
			for (LWSeries s : d_series) {
				int x = left + w - 10 - fm.stringWidth(s.getDesc()) - 25;
				g.setColor(s.getColor());
				g.drawLine(x, y - fm.getAscent() / 2, x + 20, y - fm.getAscent() / 2);
				g.setColor(Color.BLACK);
				g.drawString(s.getDesc(), x + 25, y);
				y += lh;
			}
		}
		g.dispose();
	}

	private static int px(double x, double[] r, int left, int w) {
		return left + (int) Math.round(Math.max(-1e6, Math.min(1e6, (x - r[0]) / (r[1] - r[0]) * w)));
	}

	private static int py(double y, double[] r, int top, int h) {
		return top + h - (int) Math.round(Math.max(-1e6, Math.min(1e6, (y - r[2]) / (r[3] - r[2]) * h)));
	}
}
