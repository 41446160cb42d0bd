/* Stand-in for the maker's thunderheadeng.geometry library: a serializable record of the segments of a java.awt.geom path. */
package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerPathIterator implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int windingRule;
	public final List<PathSegment> segments = new ArrayList<>();

	/** one segment: a PathIterator.SEG_* type and its coordinates */
	public static class PathSegment implements Serializable {
		private static final long serialVersionUID = 1L;
		public final int type;
		public final double[] coords;

		public PathSegment(int type, double[] coords) {
			this.type = type;
			this.coords = coords;
		}
	}

	public SerPathIterator(PathIterator it) {
		windingRule = it.getWindingRule();
		for (; !it.isDone(); it.next()) {
			double[] c = new double[6];
			segments.add(new PathSegment(it.currentSegment(c), c));
		}
	}

	public Path2D.Double toPath() {
		Path2D.Double p = new Path2D.Double(windingRule);
		for (PathSegment s : segments) {
			double[] c = s.coords;
			switch (s.type) {
				case PathIterator.SEG_MOVETO: p.moveTo(c[0], c[1]); break;
				case PathIterator.SEG_LINETO: p.lineTo(c[0], c[1]); break;
				case PathIterator.SEG_QUADTO: p.quadTo(c[0], c[1], c[2], c[3]); break;
				case PathIterator.SEG_CUBICTO: p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
				default: p.closePath();
			}
		}
		return p;
	}
}
