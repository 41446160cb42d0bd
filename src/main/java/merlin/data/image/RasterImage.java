/*
 * A background image whose image is fixed at construction; placement, opacity and visibility come
 * from BGImage.
 */
package merlin.data.image;

import javax.vecmath.Matrix4d;

import thunderheadeng.image.IImage;

/** A background image read from an image file. */
public class RasterImage extends BGImage {
    static final long serialVersionUID = 1L;

    private final IImage d_image;

    public RasterImage(String name, IImage image, Matrix4d xform) {
        super(name, xform);
        d_image = image;
    }

    @Override
    public IImage getImage() { return d_image; }
}
