package merlin.geom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;

/** Adds geometry to a non-manifold model, marking it with a group. */
public class GeomUtil {
	/** adds the face (outer loop and holes) with the given group, imprinted on the coplanar faces it overlaps; the
	 * display tolerances are kept for callers */
	public static void addFaceToModel(IFace face, Model model, int group, double edgeError, double faceError) {
		model.imprintFace(face.getLoops(), new int[] { group });
	}

	public static void addCurveToModel(ICurve curve, Model model, int group, int flags) {
		model.addCurve(curve.getPoints(), new int[] { group });
	}
}
