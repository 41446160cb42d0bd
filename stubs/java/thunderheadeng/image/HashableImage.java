/* Stand-in for the maker's thunderheadeng.image.HashableImage: compares images by their pixels. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class HashableImage {
    private final Image d_img;

    public HashableImage(Image img) {
        d_img = img;
    }

    private static int[] pixels(Image img) {
        BufferedImage b = img.getBufferedImage();
        if (b == null) return null;
        return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
    }

    /** Same size and pixels (or, for data that is not a readable image, the same bytes). */
    @Override
    public boolean equals(Object o) {
        Image other = o instanceof HashableImage ? ((HashableImage) o).d_img : o instanceof Image ? (Image) o : null;
        if (other == null) return false;
        int[] a = pixels(d_img), b = pixels(other);
        if (a == null || b == null) return Arrays.equals(d_img.getData(), other.getData());
        return d_img.getWidth() == other.getWidth() && Arrays.equals(a, b);
    }

    @Override
    public int hashCode() {
        int[] p = pixels(d_img);
        return p == null ? Arrays.hashCode(d_img.getData()) : Arrays.hashCode(p);
    }
}
