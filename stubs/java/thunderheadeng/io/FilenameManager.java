/* Stand-in for the maker's thunderheadeng.io.FilenameManager: splitting file names and making relative paths. */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

public class FilenameManager {
    /** {name without extension, extension without the dot ("" if none)}. */
    public static String[] splitFilename(String filename) {
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        int dot = filename.lastIndexOf('.');
        if (dot <= slash + 1) return new String[] { filename, "" };
        return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
    }

    public static String getExtension(String filename) {
        return splitFilename(filename)[1];
    }

    /**
     * The path of file relative to the folder dir. If allowParent is false and file is not inside dir, the absolute
     * path is returned. With forwardSlashes the separators are '/'.
     */
    public static String getRelativeFilename(File dir, File file, boolean allowParent, boolean forwardSlashes) {
        Path d = dir.getAbsoluteFile().toPath().normalize(), f = file.getAbsoluteFile().toPath().normalize();
        String rel = f.startsWith(d) || allowParent ? d.relativize(f).toString() : f.toString();
        return forwardSlashes ? rel.replace('\\', '/') : rel;
    }
}
