package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

/** Geometry helpers of the FDS import: the boundary of the computational grids. */
public class PyroUtil {
	/**
	 * One model of the faces of all grid boxes, each face in the group of its grid's index, facing out; a face
	 * that two touching grids share is inside the domain and left out.
	 */
	public static Model mergeGrids(List<AABox> grids) {
		List<Point3d[]> faces = new ArrayList<>();
		List<Integer> owners = new ArrayList<>();
		for (int i = 0; i < grids.size(); ++i) {
			for (Point3d[] f : boxFaces(grids.get(i))) {
				faces.add(f);
				owners.add(i);
			}
		}
		Model m = new Model();
		for (int i = 0; i < faces.size(); ++i) {
			boolean shared = false;
			for (int j = 0; j < faces.size() && !shared; ++j) {
				shared = owners.get(i).intValue() != owners.get(j).intValue() && same(faces.get(i), faces.get(j));
			}
			if (!shared) {
				m.addFace(new Point3d[][] { faces.get(i) }, new int[] { owners.get(i) });
			}
		}
		return m;
	}

	/** The faces of the model in grid i's group. */
	public static List<Face> getGridFaces(Model model, int i) {
		List<Face> ret = new ArrayList<>();
		for (Face f : model.getFaces()) {
			for (int g : f.groups) {
				if (g == i) {
					ret.add(f);
					break;
				}
			}
		}
		return ret;
	}

	/** The six faces of a box, counter-clockwise seen from outside. */
	static List<Point3d[]> boxFaces(AABox b) {
		double[] lo = { b.getMinX(), b.getMinY(), b.getMinZ() }, hi = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		List<Point3d[]> ret = new ArrayList<>();
		for (int a = 0; a < 3; ++a) {
			int u = (a + 1) % 3, v = (a + 2) % 3;
			for (int side = 0; side < 2; ++side) {
				double c = side == 0 ? lo[a] : hi[a];
				double[][] uv = side == 1 ? new double[][] { { lo[u], lo[v] }, { hi[u], lo[v] }, { hi[u], hi[v] }, { lo[u], hi[v] } }
						: new double[][] { { lo[u], lo[v] }, { lo[u], hi[v] }, { hi[u], hi[v] }, { hi[u], lo[v] } };
				Point3d[] f = new Point3d[4];
				for (int k = 0; k < 4; ++k) {
					double[] p = new double[3];
					p[a] = c;
					p[u] = uv[k][0];
					p[v] = uv[k][1];
					f[k] = new Point3d(p[0], p[1], p[2]);
				}
				ret.add(f);
			}
		}
		return ret;
	}

	/** Whether two rectangles have the same corners. */
	private static boolean same(Point3d[] a, Point3d[] b) {
		for (Point3d p : a) {
			boolean found = false;
			for (Point3d q : b) {
				found |= p.distance(q) < 1e-6;
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
