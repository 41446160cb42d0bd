package merlin.legacy.v0013.data.image;

import javax.vecmath.Matrix4d;

import thunderheadeng.image.ImageManager;

/** An image file placed in the model, before 0013; read back as a current RasterImage. */
public class RasterImage extends BGImage {
	private static final long serialVersionUID = 1L;

	private String d_filename;

	protected Object readResolve() {
		Matrix4d m = d_xform;
		if (m == null) {
			m = new Matrix4d();
			m.setIdentity();
		}
		return new merlin.data.image.RasterImage(d_name, ImageManager.getImage(d_filename, 3, 0), m);
	}
}
