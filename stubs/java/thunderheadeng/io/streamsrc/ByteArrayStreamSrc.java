/* Stand-in for the maker's thunderheadeng.io.streamsrc.ByteArrayStreamSrc: bytes held in memory as a stream source. */
package thunderheadeng.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayStreamSrc implements IStreamSrc {
    private final byte[] d_data;

    public ByteArrayStreamSrc(byte[] data) {
        d_data = data;
    }

    @Override
    public InputStream open() {
        return new ByteArrayInputStream(d_data);
    }
}
