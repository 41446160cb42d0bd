/* Stand-in for the maker's thunderheadeng.io.IOUtil: opening text files for writing. */
package thunderheadeng.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class IOUtil {
    /** A buffered UTF-8 writer to the file (created or truncated). */
    public static PrintWriter newPrintWriterUTF8(String filename) throws IOException {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)));
    }
}
