/* Stand-in for the maker's renderer data types (thunderheadeng.scene3d.geom): display properties, materials and textures, kept as given (nothing is drawn). */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import thunderheadeng.image.IImage;

/** An image applied to a material channel, with its blending and wrapping. */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Mode { BLEND, DECAL, MODULATE, REPLACE }

    public enum Wrap { CLAMP, CLAMP_TO_EDGE, REPEAT }

    public final IImage image;
    public final Mode mode;
    public final Wrap wrap;
    public final Color borderColor;
    public final String uvSet;

    public Texture(IImage image, Mode mode, Wrap wrap, Color borderColor, String uvSet) {
        this.image = image;
        this.mode = mode;
        this.wrap = wrap;
        this.borderColor = borderColor;
        this.uvSet = uvSet;
    }

    /** A modulating texture repeated over the surface. */
    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, Mode.MODULATE, Wrap.REPEAT, null, uvSet);
    }
}
