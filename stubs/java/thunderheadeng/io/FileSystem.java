/* Stand-in for the maker's thunderheadeng.io.FileSystem: stream sources for files of the local file system. */
package thunderheadeng.io;

import java.io.FileInputStream;

import thunderheadeng.io.streamsrc.IStreamSrc;

public class FileSystem {
    public static final FileSystem INSTANCE = new FileSystem();

    /** A source reading the named file (flags are not needed for local files). */
    public IStreamSrc getStreamSrc(String filename, int flags) {
        return () -> new FileInputStream(filename);
    }
}
