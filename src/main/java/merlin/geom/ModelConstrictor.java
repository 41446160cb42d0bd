package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Point3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;

/**
 * Finds constrictions: places where two boundary edges of the model come closer than a width, so that the mesh can
 * get an edge across the narrow place.
 */
public class ModelConstrictor {
	public interface IEdgeClassifier {
		boolean isBoundary(Edge edge);

		boolean isInternal(Edge edge);

		boolean canSplit(Edge edge);
	}

	/** for each boundary vertex nearer than width to a splittable boundary edge it does not touch, the segment between them */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier classifier, double width) {
		List<Edge> bounds = new ArrayList<>();
		for (Edge e : model.getEdges())
			if (classifier.isBoundary(e))
				bounds.add(e);
		List<List<Point3d>> out = new ArrayList<>();
		for (Edge a : bounds)
			for (Point3d p : new Point3d[] { a.v1.loc, a.v2.loc })
				for (Edge b : bounds) {
					if (b == a || !classifier.canSplit(b) || b.v1.loc == p || b.v2.loc == p)
						continue;
					Point3d q = nearest(b.v1.loc, b.v2.loc, p);
					double d = q.distance(p);
					if (d > 1e-6 && d < width && !q.epsilonEquals(b.v1.loc, 1e-6) && !q.epsilonEquals(b.v2.loc, 1e-6))
						out.add(Arrays.asList(new Point3d(p), q));
				}
		return out;
	}

	private static Point3d nearest(Point3d a, Point3d b, Point3d p) {
		double l2 = a.distanceSquared(b);
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z)) / l2));
		Point3d q = new Point3d();
		q.interpolate(a, b, t);
		return q;
	}
}
