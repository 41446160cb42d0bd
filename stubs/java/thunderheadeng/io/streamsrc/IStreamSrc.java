/* Stand-in for the maker's thunderheadeng.io.streamsrc.IStreamSrc: something that can open a stream of bytes. */
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamSrc {
    InputStream open() throws IOException;
}
