/* Stand-in for the maker's thunderheadeng.util.BitOptions: reads flags from an int of bits. */
package thunderheadeng.util;

public class BitOptions {
    private final int d_flags;

    public BitOptions(int flags) {
        d_flags = flags;
    }

    public boolean get(int bit) {
        return (d_flags & bit) != 0;
    }
}
