/* Stand-in for the maker's thunderheadeng.image.IImage: an image with the file name it came from. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;

public interface IImage {
    String getFilename();

    /** The decoded pixels, or null if the data is not a readable image. */
    BufferedImage getBufferedImage();

    int getWidth();

    int getHeight();
}
