/* Stand-in for the maker's thunderheadeng.geometry library (objs): a transform given by a matrix. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

public class MatrixXform implements ITransform {
	private static final long serialVersionUID = 1L;
	private final Matrix4d d_m;

	public MatrixXform(Matrix4d m) {
		d_m = new Matrix4d(m);
	}

	@Override
	public Matrix4d getMatrix() {
		return new Matrix4d(d_m);
	}
}
