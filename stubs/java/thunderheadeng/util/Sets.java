/* Stand-in for the maker's thunderheadeng.util.Sets: sets built from lists of objects. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets {
    public static Set<Object> fromArrayHS(Object... objs) {
        return new HashSet<>(Arrays.asList(objs));
    }

    public static Set<Object> fromArrayLHS(Object... objs) {
        return new LinkedHashSet<>(Arrays.asList(objs));
    }

    /** A new insertion-ordered set holding the set's elements followed by the objects. */
    public static Set<Object> appendLHS(Collection<?> set, Object... objs) {
        Set<Object> ret = new LinkedHashSet<>(set);
        ret.addAll(Arrays.asList(objs));
        return ret;
    }
}
