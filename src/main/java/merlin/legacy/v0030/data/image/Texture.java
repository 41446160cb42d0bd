package merlin.legacy.v0030.data.image;

import java.io.Serializable;

import thunderheadeng.image.ImageManager;

/** A texture of files before 0031: an image file repeated over a surface; read back as a scene texture. */
public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_filename;

	protected Object readResolve() {
		return thunderheadeng.scene3d.geom.Texture.repeated(ImageManager.getImage(d_filename, 3, 0), "uvset");
	}
}
