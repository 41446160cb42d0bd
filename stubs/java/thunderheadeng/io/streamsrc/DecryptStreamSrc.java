/* Stand-in for the maker's thunderheadeng.io.streamsrc.DecryptStreamSrc: decrypts data embedded in PyroSim files.
   The encryption is PyroSim's own and not public, so this replacement refuses with an IOException that says so. */
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public class DecryptStreamSrc implements IStreamSrc {
    public DecryptStreamSrc(IStreamSrc src) {
    }

    @Override
    public InputStream open() throws IOException {
        throw new IOException("Encrypted PyroSim data cannot be read: its format is not public.");
    }
}
