/* Stand-in for the maker's thunderheadeng.util.ColorPool: shares one Color instance per distinct colour. */
package thunderheadeng.util;

import java.awt.Color;

public class ColorPool {
    private static final HashPool<Color> s_pool = new HashPool<>();

    public static synchronized Color get(Color c) {
        return s_pool.getExisting(c);
    }
}
