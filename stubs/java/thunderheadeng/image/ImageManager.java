/* Stand-in for the maker's thunderheadeng.image.ImageManager: loads image files once and shares them. */
package thunderheadeng.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.FileSystem;

public class ImageManager {
    private static final Map<String, IImage> s_cache = new HashMap<>();

    /**
     * The image of the file (loaded on first use). A file that cannot be read gives an image without pixels that keeps
     * its name. The flags of the maker's loader (channels, mip levels) are not needed here.
     */
    public static synchronized IImage getImage(String filename, int flags, int level) {
        String key = new File(filename).getAbsolutePath();
        IImage img = s_cache.get(key);
        if (img == null) {
            try {
                img = Image.loadUnchecked(filename, FileSystem.INSTANCE.getStreamSrc(filename, flags));
            } catch (IOException e) {
                img = new Image(filename, null);
            }
            s_cache.put(key, img);
        }
        return img;
    }
}
