/* Stand-in for the maker's thunderheadeng.image.Image (FreeImage-based): an image kept as its file bytes, so that
   it is saved with the model, and decoded with ImageIO when its pixels are needed. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

import thunderheadeng.io.streamsrc.IStreamSrc;

public class Image implements IImage, Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    private final byte[] d_data;
    private transient BufferedImage d_img;
    private transient boolean d_decoded;

    Image(String filename, byte[] data) {
        d_filename = filename;
        d_data = data;
    }

    /** Reads the image; throws if the data is not a readable image. */
    public static Image load(String filename, IStreamSrc src) throws IOException {
        Image img = loadUnchecked(filename, src);
        if (img.getBufferedImage() == null) throw new IOException("Not a readable image: " + filename);
        return img;
    }

    /** Reads the bytes without checking that they are a readable image. */
    public static Image loadUnchecked(String filename, IStreamSrc src) throws IOException {
        try (InputStream in = src.open()) {
            return new Image(filename, in.readAllBytes());
        }
    }

    byte[] getData() {
        return d_data;
    }

    @Override
    public String getFilename() {
        return d_filename;
    }

    @Override
    public synchronized BufferedImage getBufferedImage() {
        if (!d_decoded) {
            d_decoded = true;
            try {
                d_img = d_data == null ? null : ImageIO.read(new ByteArrayInputStream(d_data));
            } catch (IOException e) {
                d_img = null;
            }
        }
        return d_img;
    }

    @Override
    public int getWidth() {
        BufferedImage b = getBufferedImage();
        return b == null ? 0 : b.getWidth();
    }

    @Override
    public int getHeight() {
        BufferedImage b = getBufferedImage();
        return b == null ? 0 : b.getHeight();
    }

    @Override
    public String toString() {
        return d_filename;
    }
}
