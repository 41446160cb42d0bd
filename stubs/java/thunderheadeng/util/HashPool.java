/* Stand-in for the maker's thunderheadeng.util.HashPool: keeps one instance of each distinct (equal) value, so that
   equal values are shared. */
package thunderheadeng.util;

import java.util.HashMap;

public class HashPool<T> {
    private final HashMap<T, T> d_pool = new HashMap<>();

    /** The pooled instance equal to t; t itself is pooled if there is none yet. */
    public T getExisting(T t) {
        if (t == null) return null;
        T e = d_pool.putIfAbsent(t, t);
        return e != null ? e : t;
    }
}
