/* Stand-in for the maker's thunderheadeng.io.nativexfer.Native: hands buffers to the native renderer. The stand-in
   renderer draws nothing, so there is never anything pending to flush. */
package thunderheadeng.io.nativexfer;

public class Native {
    public static final Native manager = new Native();

    /** Sends pending transfers to the renderer (none here). */
    public void flush() {
    }
}
